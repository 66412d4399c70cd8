/*
 * Callback that reports how far a source has got in processing data, across steps.
 */
package tech.ralmetro.dfu.lib.com;

public abstract interface DataProgressListener
{
  /**
   * Gives the current step of stepCount, and the processed amount against the total.
   */
  public abstract void onDataProcessed(Object source, int step, int stepCount, long processed, long total);
}
