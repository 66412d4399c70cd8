package com.lorvevel.libbase.RaceCommand.xml;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * The command definitions of the asset RaceCommand.xml: for each command name, the slices of its
 * request and of its response. Read once per process.
 */
public class CommandFactory {
    public static final String ASSET_NAME = "RaceCommand.xml";
    private static CommandFactory gDefault;

    private final HashMap<String, SlicePackFormat> mCommands = new HashMap<>();
    private final HashMap<String, SlicePackFormat> mResponses = new HashMap<>();

    public static synchronized CommandFactory getDefaultCommandFactory(Context ctx) {
        if (gDefault == null) {
            try (InputStream in = ctx.getAssets().open(ASSET_NAME)) {
                gDefault = new CommandFactory(in);
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + ASSET_NAME, e);
            }
        }
        return gDefault;
    }

    /**
     * Reads {@code <command name="..."><request><slice .../>...</request><response>...</response>
     * </command>} elements; a slice has the attributes name, type, value and array_length.
     */
    public CommandFactory(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        String command = null;
        SlicePackFormat current = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "command":
                    command = parser.getAttributeValue(null, "name");
                    break;
                case "request":
                    current = new SlicePackFormat();
                    mCommands.put(command, current);
                    break;
                case "response":
                    current = new SlicePackFormat();
                    mResponses.put(command, current);
                    break;
                case "slice":
                    current.format_list.add(new SliceProperty(parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "value"),
                            parser.getAttributeValue(null, "array_length")));
                    break;
                default:
                    break;
            }
        }
    }

    /** The request format of the command, or null when it is not defined. */
    public final SlicePackFormat getCommand(String name) {
        return mCommands.get(name);
    }

    /** The response format of the command, or null when it is not defined. */
    public final SlicePackFormat getResponse(String name) {
        return mResponses.get(name);
    }
}
