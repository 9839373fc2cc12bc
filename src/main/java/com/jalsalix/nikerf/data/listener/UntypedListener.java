package com.jalsalix.nikerf.data.listener;

/**
 * Type of listener used when it does not have a specific type or can't have a specific type
 */
public interface UntypedListener extends DataListener
{
}
