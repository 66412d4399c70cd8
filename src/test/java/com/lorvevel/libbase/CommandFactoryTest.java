package com.lorvevel.libbase;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblinker.host.GeneralHost;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libmmi1568.stage.MmiStage;
import com.lorvevel.libutils.Converter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A command built and a reply parsed from the app's definitions, as an XML-driven stage does. */
@RunWith(RobolectricTestRunner.class)
public class CommandFactoryTest {

    @Test
    public void buildsACommandAndParsesItsReplyFromTheDefinitions() throws Exception {
        SppLinkParam param = new SppLinkParam("00:11:22:33:44:77");
        Handler handler = new Handler(Looper.getMainLooper());
        GeneralHost host = new GeneralHost(RuntimeEnvironment.getApplication(), param, handler);
        LorvevelMmiMgr1568 mgr = new LorvevelMmiMgr1568("test", host, param, handler);
        MmiStage stage = new MmiStage(mgr, RuntimeEnvironment.getApplication(), "GET_HA_CONFIG");
        stage.setRequestUInt16("config_type", (short) 0x0009);

        // Outside a FOTA: an update that ended in a commit leaves FOTA mode (the channel's 0x10 bit) on.
        RacePacket.setIsFotaStarted(false);
        stage.genRacePackets();
        assertEquals("055A040006300900", Converter.byte2HexStr(stage.cmdQueue.peek().getRaw()));

        stage.parsePayloadAndCheckCompeted(0x3006, Converter.hexStrToBytes("055B06000630000DFF00"), (byte) 0, 0x5B);
        assertEquals("0DFF00", Converter.byte2HexStr(stage.getResponseArray("data")));
    }
}
