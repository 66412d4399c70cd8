/*
 * Runs the task body through onRun and routes any Throwable it raises, errors included, to
 * onThrowable, so nothing escapes run to the executing thread.
 */
package com.youzan.spiderman.job;

public abstract class Job implements Runnable {

    @Override
    public void run() {
        try {
            onRun();
        } catch (Throwable e) {
            onThrowable(e);
        }
    }

    /**
     * 具体任务在这里执行
     *
     * @throws Throwable 任务中抛出任何异常
     */
    public abstract void onRun() throws Throwable;

    /**
     * 如果onRun中抛出异常，在这里处理这个异常
     */
    public abstract void onThrowable(Throwable throwable);

}
