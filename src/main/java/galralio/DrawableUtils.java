/*
 * Makes a drawable skip any running state-transition animation and show its current state at once.
 */
package galralio;

import android.graphics.drawable.Drawable;

class DrawableUtils {
	
	public static void resetState(Drawable d) {
		d.jumpToCurrentState();
	}
}
