/*
 * Single-method callback that receives a newly selected int value.
 */
package com.jalsalix.fb.settings;

public interface ValueListener {
  abstract public void onValueSelected(int newValue);
}
