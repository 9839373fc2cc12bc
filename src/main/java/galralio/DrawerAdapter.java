package galralio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;

/**
 * Custom adapter to handle presentation logic for drawer entries.
 * Icons are switched based on click state. (See createIconDrawable().)
 */
public class DrawerAdapter extends ArrayAdapter<DrawerItem>
{
    /**
     * Kept for resource lookups in createIconDrawable.
     */
    private Context context;

    public DrawerAdapter(Context context, int resource, int textViewResourceId,
                         DrawerItem[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout passed as resource must have a LinearLayout root, or this cast throws.
        LinearLayout layout = (LinearLayout) super
                .getView(position, convertView, parent);
        DrawerItem item = getItem(position);
        if (layout != null && item != null) {

            TextView title = (TextView) layout.findViewById(R.id.title);
            if (title != null) {
                Typeface typeface = FontLoader.getTypeface(getContext());
                title.setTypeface(typeface);
                title.setText(item.title);
            }

            NetworkImageView image = (NetworkImageView) layout.findViewById(R.id.icon);
            Context ctx = getContext();
            // item.pictureUri only chooses the branch. The image actually loaded is the current
            // avatar URL from ProfileStore.
            if (ImageUrlValidator.isValidImageUrl(item.pictureUri)) {
                image.setBackground(null);
                image.setDefaultImageResId(item.iconRes);
                image.setImageUrl(ProfileStore.getAvatarUrl(ctx), VolleyProvider.getImageLoader(ctx));
            } else {
                // Clearing the default image and the URL matters for recycled rows, which may
                // still show a network image from the avatar row.
                image.setBackground(createIconDrawable(item.iconRes, item.selectedIconRes));
                image.setDefaultImageResId(0);
                image.setImageUrl(null, null);
            }
        }
        return layout;
    }

    /**
     * Convenience method to set up a drawable with multiple states.
     * @param normalIcon Default image for the current color scheme.
     * @param selectedIcon Image to use if clicked on or "activated."
     */
    private StateListDrawable createIconDrawable(int normalIcon, int selectedIcon) {
        StateListDrawable states = new StateListDrawable();
        Resources res = context.getResources();

        // Set up all of the possible drawable states, in decreasing order of precedence
        states.addState(new int[] {android.R.attr.state_pressed}, res.getDrawable(selectedIcon));
        states.addState(new int[] {android.R.attr.state_activated}, res.getDrawable(selectedIcon));
        // StateListDrawable uses the first state set that matches, so this empty catch-all must
        // stay last.
        states.addState(new int[] {/* default */}, res.getDrawable(normalIcon));

        return states;
    }
}
