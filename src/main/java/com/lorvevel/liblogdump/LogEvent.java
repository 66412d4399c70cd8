package com.lorvevel.liblogdump;

/**
 * One line for a dump logger: its type and text.
 */
public class LogEvent {
    public int logType;
    public String logStr;
}
