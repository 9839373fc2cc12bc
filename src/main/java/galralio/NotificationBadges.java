package galralio;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.ui.NotificationButton;

public class NotificationBadges {
    /**
     * Does nothing unless both the menu item and the button are given. A count of zero or less
     * hides the menu item; otherwise the button becomes its action view and shows the count text.
     */
    public static void updateMenuBadge(int unreadCount, MenuItem notificationMenuItem, NotificationButton notificationButton, Resources resources) {
        if (notificationMenuItem != null && notificationButton != null) {
            if (unreadCount <= 0) {
                notificationMenuItem.setVisible(false);
            } else {
                notificationMenuItem.setVisible(true);
                updateCountText(unreadCount, notificationButton.getNotificationsNumberView(), resources);
                notificationMenuItem.setActionView(notificationButton);
            }
        }
    }

    /**
     * notificationsNumberView must not be null, but the button is optional. The count text is
     * updated even when the badge is hidden.
     */
    public static void updateBadge(int unreadCount, TextView notificationsNumberView, ImageButton notificationButton, Resources resources) {
        if (unreadCount <= 0) {
            notificationsNumberView.setVisibility(View.GONE);
            if (notificationButton != null) {
                notificationButton.setImageDrawable(resources.getDrawable(R.drawable.drawer_notification_icon_non_active));
            }
        } else {
            notificationsNumberView.setVisibility(View.VISIBLE);
            if (notificationButton != null) {
                notificationButton.setImageDrawable(resources.getDrawable(R.drawable.drawer_notification_icon_active));
            }
        }
        updateCountText(unreadCount, notificationsNumberView, resources);
    }

    /**
     * There are three bands. Below the small limit the number uses large text. Above the max limit
     * a fixed maximum label replaces the number in the smallest text. Counts equal to either limit
     * fall into the middle band and use small text.
     */
    private static void updateCountText(int unreadCount, TextView tv, Resources resources) {
        if (unreadCount < resources.getInteger(R.integer.notification_small_number_limit)) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.notification_text_size_large));
            tv.setText(Integer.toString(unreadCount));
        } else if (unreadCount > resources.getInteger(R.integer.notification_max_number_limit)) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.notification_text_size_smallest));
            tv.setText(resources.getString(R.string.notifications_max_unread_value));
        } else {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.notification_text_size_small));
            tv.setText(Integer.toString(unreadCount));
        }
    }
}
