package com.jalsalix.nikerf;

import android.os.Bundle;

import com.jalsalix.nikerf.data.Notification;
import com.jalsalix.nikerf.data.listener.DataListener;
import com.jalsalix.nikerf.services.NikeService;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The NikeNotificationRouter provides a way for others to receive callbacks for
 * Notifications sent from the device.
 *
 */
public class NikeNotificationRouter {
	
	/** KEY for the Notification Router Class name in the config file. */
	public static final String KEY_ROUTER_CLASS = "NikeNotifcationRouterKey_Class";

    /**
     * Creates a NikeNotificationRouter based on a configuration in a Bundle.
     * 
     * @param config A configured set of parameters
     * @return A configured NikeNotificationRouter instance
     */
    public static NikeNotificationRouter create(Bundle config) throws NikeException {
    	// The value must be the fully qualified name of NikeNotificationRouter or a subclass with
    	// an accessible no-argument constructor.
    	String nnRouterClassName = config.getString(KEY_ROUTER_CLASS);
    	if( nnRouterClassName == null ) { 
    		throw new NikeException("Missing configuration key");
    	}
    	try {
    		return (NikeNotificationRouter)Class.forName(nnRouterClassName).getDeclaredConstructor().newInstance();
    	} catch (Exception e) {
    		// Lookup, construction and cast failures are all wrapped in NikeException.
    		throw new NikeException(e);
    	}
    }

	/**
	 * Hashmap holds the types from our key and a list of all the matching types.
	 */
	protected HashMap<NikeConstants.NotificationType, List<NikeRoute>> mRoutes = new HashMap<NikeConstants.NotificationType, List<NikeRoute>>();
	

	/**
	 * Lists are CopyOnWriteArrayList, so loops work on a snapshot and removing inside
	 * removeRoute's loop is allowed.
	 */
	public void addRoute(NikeRoute route) {
		List<NikeRoute> routes = mRoutes.get(route.getNotificationType());
		if( routes == null ) {
			routes = new CopyOnWriteArrayList<NikeRoute>();
			mRoutes.put(route.getNotificationType(), routes);
		}
		routes.add(route);
	}
	
	/**
	 * Removes a route
	 * 
	 */
    public void removeRoute(NikeRoute route) {
    	// A type with no list leaves routes null. The resulting NullPointerException is caught and
    	// nothing is removed.
    	try {
	        List<NikeRoute> routes = mRoutes.get(route.getNotificationType());
	        for (NikeRoute nnRoute : routes) {
	            /*
	             * @todo this may need to be changed to .equals to test Object
	             * equality.
	             */
	            if (nnRoute.getListener() == route.getListener()) {
	                routes.remove(nnRoute);
	            }
	        }
        }
        catch (NullPointerException npe) {
            // No such NotificationType was previously added.
            // Do nothing
        }
    }
	
    /**
     * Sends a received Notification to the correct observer
     */
     public boolean sendMessage(int status, Notification notification) {
    	NikeConstants.NotificationType notificationType = notification.notificationType;
    	// Routes run in insertion order, and NOT_HANDLED routes are skipped. Only a
    	// HANDLE_EXCLUSIVE route whose listener returns true stops delivery and returns true.
    	// Otherwise the result is false even if listeners handled it.
    	if( mRoutes.containsKey(notificationType)) {
    		for( NikeRoute nnRoute : mRoutes.get(notificationType) ) {
    			if( nnRoute.getNotificationAction() != NikeService.NotificationAction.NOT_HANDLED ) {
	    			try {
	    				DataListener listener = (DataListener)nnRoute.getListener();
						if( listener.onReceive(status, notification) && nnRoute.getNotificationAction() == NikeService.NotificationAction.HANDLE_EXCLUSIVE ) {
							return true;
						}
					} catch (ClassCastException cce) {
						throw cce;
					}
    			}
    		}
    	}
    	return false;
    }
     
     /**
      * Clears all entries in the Router
      * 
      */
     public void clear() {
        // Swaps in a new map instead of clearing the old one.
        mRoutes = new HashMap<NikeConstants.NotificationType, List<NikeRoute>>();
     }
     
     
     /**
      * Returns the total number of routes
      * 
      */
     public int size() {
         int count = 0;
         
         try {
             for (NikeConstants.NotificationType type : mRoutes.keySet()) {
                 count += mRoutes.get(type).size();
             }
         } catch (NullPointerException npe) {
             // Keep the count gathered so far.
         }
         
         return count;
     }
}
