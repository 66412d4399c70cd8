package tech.ralmetro.dfu.lib.dfu.v2;

/**
 * What EasyDfu2 reports of an update. The calls come on the update's own thread.
 */
public interface DfuProgressListener {
    void onDfuStart();

    /** percent of the current step, speed in bytes a second, message naming the step. */
    void onDfuProgress(int percent, int speed, String message);

    void onDfuComplete();

    void onDfuError(String message, Error error);
}
