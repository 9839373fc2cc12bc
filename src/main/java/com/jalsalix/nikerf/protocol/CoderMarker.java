/*
 * Empty marker interface with no members.
 */
package com.jalsalix.nikerf.protocol;

public interface CoderMarker {
}
