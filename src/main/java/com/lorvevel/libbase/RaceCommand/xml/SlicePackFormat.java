package com.lorvevel.libbase.RaceCommand.xml;

import java.util.ArrayList;
import java.util.List;

/** The slices of a request or response, in wire order. */
public class SlicePackFormat {
    public List<SliceProperty> format_list = new ArrayList<>();

    /** The slice of that name, or null. */
    public final SliceProperty getSlice(String name) {
        for (SliceProperty slice : format_list) {
            if (slice.name.equals(name)) {
                return slice;
            }
        }
        return null;
    }
}
