/*
 * Stand-in for the Facebook SDK 3.x Response, which can't be had here: the reply that comes with
 * a Request's result.
 */
package com.facebook;

public class Response {
    Response(Request request) {
    }
}
