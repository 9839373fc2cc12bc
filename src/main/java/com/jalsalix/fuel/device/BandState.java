/*
 * Plain holder that readMoveReminders delivers: an active flag, a count and a state code.
 */
package com.jalsalix.fuel.device;

public class BandState {

    public boolean active;
    public int count;
    public int stateCode;

}
