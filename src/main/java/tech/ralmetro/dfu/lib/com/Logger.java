package tech.ralmetro.dfu.lib.com;

/**
 * Takes the library's log lines; level is one of android.util.Log's priorities.
 */
public interface Logger {
    void log(int level, String message);
}
