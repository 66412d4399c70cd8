package com.lorvevel.liblogdump.onlinedump;

import java.util.ArrayList;

/**
 * A list of received online log items.
 */
public class LoggerList<T> extends ArrayList<T> {
}
