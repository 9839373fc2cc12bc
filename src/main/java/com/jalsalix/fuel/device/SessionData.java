/*
 * Column-style buffer of session records: each array holds one slot per record and all are sized
 * by the constructor, while the scalar fields hold cursor and bookkeeping values.
 */
package com.jalsalix.fuel.device;

public class SessionData {

    public boolean enabled = false;
    public int size = 0;
    /**
     * lastIndex and lastTimestamp start at -1, which lies outside every array index.
     */
    public int lastIndex = -1;
    public int index = 0;
    public long lastTimestamp = -1;

    public int position = 0;

    public int[] values;
    public int[] counts;
    public int[] durations;
    public int[] starts;
    public int[] flags;
    public String[] names;
    public int[] kinds;
    public int[] levels;
    public int[] modes;
    public int[] ids;
    public long[] timestamps;
    public int[] types;
    public int[] extras;
    public int[] tags;

    /**
     * All fourteen arrays get the same length, so one index addresses the same slot in each; a
     * negative size throws NegativeArraySizeException.
     */
    public SessionData(int size) {
        this.values = new int[size];
        this.counts = new int[size];
        this.durations = new int[size];
        this.starts = new int[size];
        this.size = size;
        this.flags = new int[size];
        this.names = new String[size];
        this.kinds = new int[size];
        this.levels = new int[size];
        this.modes = new int[size];
        this.ids = new int[size];
        this.timestamps = new long[size];
        this.types = new int[size];
        this.extras = new int[size];
        this.tags = new int[size];
    }
}
