/*
 * Records a thread's id and name, fixed at construction, with a state that starts at 0 and can
 * change; setState returns this, so creation and state can be chained.
 */
package com.jieli.jl_bt_ota.model.base;

/**
 * 线程状态: 1 running, 0 ended.
 */
public class ThreadState {
    private final long id;
    private final String name;
    private int state;

    public ThreadState(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public ThreadState setState(int state) {
        this.state = state;
        return this;
    }

    @Override
    public String toString() {
        return "ThreadState{id=" + id + ", name='" + name + "', state=" + state + '}';
    }
}
