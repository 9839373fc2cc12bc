package com.jalsalix.nikerf.link;

/**
 *  Defines the interface by which listeners may be notified of the
 *  events resulting from a BLEOperation
 *
 */
public interface BLEOperationListener 
{
	
	/**
	 * Receives the finished operation, with its type, status and characteristic.
	 */
	public void onBLEOperationReceived(BLEOperation operation); 
	
}
