package com.jalsalix.nikerf.data.listener;

/**
 * Listener interface specifically for the generic Object
 */
public interface ObjectListener extends DataListener<Object>
{

}
