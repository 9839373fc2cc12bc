/*
 * Worker-thread task posted by ServiceBinder.removeListener; removing a listener that was never
 * added leaves the map unchanged.
 */
package com.jalsalix.fuel.device;

class RemoveListenerTask implements Runnable {
    final DeviceService.ServiceBinder binder;
    final DeviceListener listener;

    RemoveListenerTask(DeviceService.ServiceBinder binder, DeviceListener listener) {
        this.binder = binder;
        this.listener = listener;
    }

    @Override
    public void run() {
        binder.outer.listeners.remove(listener);
    }
}
