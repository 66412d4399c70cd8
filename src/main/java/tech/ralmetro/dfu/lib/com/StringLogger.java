package tech.ralmetro.dfu.lib.com;

/**
 * Keeps the last size characters of the log in memory, and hands each line on to the next logger.
 */
public class StringLogger implements Logger {
    private final int size;
    private final StringBuilder buffer = new StringBuilder();
    private Logger nextLogger;

    public StringLogger(int size) {
        this.size = size;
    }

    public synchronized void clearBuffer() {
        buffer.setLength(0);
    }

    public void setNextLogger(Logger nextLogger) {
        this.nextLogger = nextLogger;
    }

    @Override
    public void log(int level, String message) {
        synchronized (this) {
            buffer.append(level).append(' ').append(message).append('\n');
            if (buffer.length() > size) {
                buffer.delete(0, buffer.length() - size);
            }
        }
        Logger next = nextLogger;
        if (next != null) {
            next.log(level, message);
        }
    }
}
