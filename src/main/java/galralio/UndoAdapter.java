package galralio;

import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;

/**
 * Wraps a list adapter so that a swiped row turns into an undo row. The callback removes the item
 * once the undo time has passed or another row is swiped.
 */
public class UndoAdapter extends ContextualUndoAdapter {

    public interface Callback {
        void onFriendClicked(int position);
    }

    public UndoAdapter(BaseAdapter adapter, int undoLayoutId, int undoButtonId, int autoDeleteMillis,
                       final Callback callback) {
        super(adapter, undoLayoutId, undoButtonId, autoDeleteMillis, new DeleteItemCallback() {
            @Override
            public void deleteItem(int position) {
                callback.onFriendClicked(position);
            }
        });
    }
}
