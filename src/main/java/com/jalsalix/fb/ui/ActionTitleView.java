package com.jalsalix.fb.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

/**
 * Custom action bar menu item showing an icon and a title.
 */
public class ActionTitleView extends LinearLayout {

    /**
     * Replaces the menu's items with a single item showing our own custom action view.
     *
     * @param context current context
     * @param menu activity's menu
     * @param stringId title to show
     * @param resId item's icon
     * @param listener callback for clicks
     * @return the created menu item
     */
    public static MenuItem createMenuItem(Context context, Menu menu, int stringId, int resId, OnClickListener listener) {
        // Every existing item is removed first, so the menu ends up holding only this item;
        // anything added earlier is lost.
        menu.clear();
        // The title is null because the action view draws its own label.
        MenuItem item = menu.add(null);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        ActionTitleView actionTitleView = new ActionTitleView(context, stringId, resId);
        actionTitleView.setOnClickListener(listener);
        // The fixed id lets callers find this view by id, so only one should be in the menu at a
        // time.
        actionTitleView.setId(R.id.action_title_view);
        item.setActionView(actionTitleView);
        return item;
    }

    /**
     * Builds a new ActionTitleView
     *
     * @param context current context
     * @param stringId title to show
     * @param resId item's icon
     */
    public ActionTitleView(Context context, int stringId, int resId) {
        super(context);
        this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        this.setOrientation(HORIZONTAL);
        this.setClickable(true);

        Drawable background = getResources().getDrawable(R.drawable.item_background_holo_dark);
        setBackground(background);

        // Our icon image.
        float density = getResources().getDisplayMetrics().density;
        // The icon and title share this one params object, so both are centred vertically.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        ImageView iconImageView = new ImageView(context);
        iconImageView.setLayoutParams(params);
        iconImageView.setImageResource(resId);
        addView(iconImageView);

        // Our label text.
        TextView titleTextView = new TextView(context);
        // 6 dp of right padding in pixels, e.g. 12 px at density 2.
        titleTextView.setPadding(0, 0, (int) (6 * density), 0);
        titleTextView.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
        titleTextView.setLayoutParams(params);
        titleTextView.setText(stringId);
        addView(titleTextView);
    }
}
