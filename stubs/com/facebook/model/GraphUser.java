/*
 * Stand-in for the Facebook SDK 3.x GraphUser, which can't be had here: the members the app reads.
 */
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();
}
