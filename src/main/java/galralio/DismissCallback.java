package galralio;

import android.widget.AbsListView;

/**
 * Told by {@link InvitesAdapterWrapper} once rows have animated out of the list.
 */
public interface DismissCallback {
    void onItemsDismissed(AbsListView listView, int[] reverseSortedPositions);
}
