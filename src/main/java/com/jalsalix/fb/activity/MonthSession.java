package com.jalsalix.fb.activity;

/**
 * The sessions of one type in a month: how many there were and their summed fuel.
 */
public class MonthSession {
    final String type;
    int count;
    int fuel;

    MonthSession(String type, int count, int fuel) {
        this.type = type;
        this.count = count;
        this.fuel = fuel;
    }
}
