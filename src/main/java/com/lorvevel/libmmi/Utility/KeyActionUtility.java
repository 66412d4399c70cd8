package com.lorvevel.libmmi.Utility;

/**
 * The key map codec of the AB155x stages: the same key struct as libmmi158x's KeyActionUtility
 * builds and parses.
 */
public class KeyActionUtility extends com.lorvevel.libmmi158x.Utility.KeyActionUtility {
}
