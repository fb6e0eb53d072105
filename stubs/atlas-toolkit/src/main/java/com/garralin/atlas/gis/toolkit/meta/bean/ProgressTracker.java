package com.garralin.atlas.gis.toolkit.meta.bean;

/**
 * Part of the stand-in for the Atlas GIS toolkit: progress of one data line task, written by the
 * task and read by whoever holds the tracker.
 */
public class ProgressTracker {
    private volatile long copied;
    private volatile boolean finished;
    private volatile String error;

    public long getCopied() {
        return copied;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Message of the failure that ended the task, or null. */
    public String getError() {
        return error;
    }

    public void setCopied(long copied) {
        this.copied = copied;
    }

    public void finish(String error) {
        this.error = error;
        this.finished = true;
    }
}
