/*
 * Runs on the main-thread handler the today screen posts it to. It first updates the supergoal
 * record for the given date, and only if that reports success does it replace any open supergoal
 * dialog and hide the action bar.
 */
package galralio;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;

import com.jalsalix.fuel.data.SupergoalContract;

/**
 * Shows the supergoal dialog once the achieved goal is marked as viewed.
 */

class SupergoalRunnable implements Runnable {

    /**
     * The fragment whose activity, content resolver and fragment manager are used when the
     * runnable executes.
     */
    final TodayFragment today;
    final int achievement;
    final int top;
    final int bottom;

    SupergoalRunnable(TodayFragment today, int achievement, int top, int bottom) {
        this.today = today;
        this.achievement = achievement;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public void run() {

        //launch new fragment for popup
        if (SupergoalContract.markSupergoalViewed(today.getActivity().getContentResolver(), achievement, top)) {

            FragmentManager manager = today.getFragmentManager();
            // An existing dialog with the same tag is dismissed first, so at most one supergoal
            // dialog is added by this runnable.
            Fragment prev = manager.findFragmentByTag("com.jalsalix.fb.supergoaldialogfragment");
            if (prev != null) {
                DialogFragment df = (DialogFragment) prev;
                df.dismiss();
            }

            // The dialog gets the achievement count and the fuel total (bottom); top, the date
            // int, is only used when marking the goal viewed.
            SuperGoalDialogFragment newFragment = SuperGoalDialogFragment.newInstance(achievement, bottom);
            manager.beginTransaction().add(android.R.id.content, newFragment, "com.jalsalix.fb.supergoaldialogfragment")
                    .addToBackStack(null).commit();

            // Hide the action bar while the supergoal is shown
            ((android.support.v7.app.AppCompatActivity) today.getActivity()).getSupportActionBar().hide();
        }

    }
}
