/*
 * Action bar button that inflates its own layout into itself and forwards clicks to a replaceable
 * listener. A NotificationButtonClickListener is registered as the click handler. It calls
 * whichever listener the field holds, which starts as a no-op and changes through setListener.
 */
package com.jalsalix.fb.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

public class NotificationButton extends FrameLayout {

    public interface NotificationButtonListener {
        void onNotificationClick();
    }

    private View.OnClickListener clickListener = new NotificationButtonClickListener(this);

    /**
     * Package-private so the click forwarder can read it; setting it to null is allowed, since the
     * forwarder checks for null.
     */
    NotificationButtonListener listener;

    private Context context;
    private TextView numberView;

    public TextView getNotificationsNumberView() {
        return numberView;
    }

    public NotificationButton(Context context) {
        super(context);
        setupViews(context);
    }

    private void setupViews(Context context) {
        this.context = context;
        this.listener = new NoOpNotificationListener(this);

        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        layoutInflater.inflate(R.layout.actionbar_notification_button, this);
        setOnClickListener(clickListener);

        // Looked up only after inflation, because the count text view comes from the inflated
        // layout.
        numberView = (TextView) this.findViewById(R.id.notifications_number);
    }

    public void setListener(NotificationButtonListener listener) {
        this.listener = listener;
    }
}
