package galralio;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;

/**
 * Wraps the invites adapter so that rows can be animated out of the list; the callback then
 * removes them from the data.
 */
public class InvitesAdapterWrapper extends AnimateDismissAdapter {

    public InvitesAdapterWrapper(BaseAdapter adapter, final DismissCallback callback) {
        super(adapter, new OnDismissCallback() {
            @Override
            public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
                callback.onItemsDismissed(listView, reverseSortedPositions);
            }
        });
    }
}
