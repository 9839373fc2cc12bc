package galralio;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.text.SpannableString;

import com.jalsalix.fb.FragmentHost;
import com.jalsalix.fb.R;

/**
 * Activities can implement a utility class based on this to allow
 * fragments to easily interface with the activity.
 */
public class ActivityNavigator implements FragmentHost {
    private final Activity activity;

    public ActivityNavigator(Activity activity) {
        this.activity = activity;
    }

	public void setTitle(CharSequence text) {
        // A null title is set directly, skipping styling.
        if (text != null) {
            SpannableString title = ActivityHelper.styleTitle(text,activity);
            activity.getActionBar().setTitle(title);
        } else {
            activity.getActionBar().setTitle(null);
        }
	}

    @Override
    public void showFragment(Fragment f, String tag) {
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        if (tag!=null) {
            ft.replace(R.id.content, f, tag);
        } else {
            ft.replace(R.id.content, f);
        }
        // The back stack entry is named after the fragment's class, not the tag. showMessage must
        // be given that class name to pop to this entry.
        ft.addToBackStack(f.getClass().getCanonicalName());
        ft.commit();
    }

    /**
     * Shows f above the whole window, keeping the screen below it. Popping the back stack, as
     * showMessage(null, 0) does, closes it.
     */
    public void showDialog(Fragment f, String tag) {
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.add(android.R.id.content, f, tag);
        ft.addToBackStack(f.getClass().getCanonicalName());
        ft.commit();
    }

    @Override
    public void showMessage(String fragmentTag, int flags) {
        // With flags 0 the named entry stays. POP_BACK_STACK_INCLUSIVE pops it as well.
        activity.getFragmentManager().popBackStack(fragmentTag, flags);
    }
}
