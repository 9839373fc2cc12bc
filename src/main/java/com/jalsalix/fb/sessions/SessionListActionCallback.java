/*
 * Runs the contextual action mode over SessionListFragment's list and acts on owner.selectedIds.
 * On creation it stores the mode in owner.actionMode. Delete shows a confirmation dialog whose
 * DeleteConfirmListener calls deleteSelected and finishActionMode, while DeleteCancelListener only
 * finishes the mode. Edit opens SessionsActivity for the selected ids. When the mode ends, it
 * clears the stored mode, unchecks the row checkboxes, turns off the list overlay and empties the
 * selection.
 */
package com.jalsalix.fb.sessions;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.jalsalix.fb.R;
import com.jalsalix.fb.ui.ViewFinder;

/**
 * Callback from the contextual action bar.
 */
class SessionListActionCallback implements ActionMode.Callback {

    /** Reference to containing fragment. */
    final SessionListFragment owner;

    /**
     * Constructs the callback.
     * @param owner containing fragment.
     */
    SessionListActionCallback(SessionListFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.session_list_context, menu);
        // The owner keeps the mode so finishActionMode can end it later; onDestroyActionMode sets
        // it back to null.
        owner.actionMode = mode;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.session_list_menu_context_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(owner.getActivity(), android.R.style.Theme_Holo_Dialog));
                // The selection count picks the plural form for both the dialog title and the
                // message.
                String positiveText = owner.getResources().getQuantityString(
                        R.plurals.session_delete, owner.selectedIds.size());
                String negativeText = owner.getResources().getQuantityString(
                        R.plurals.session_delete_confirm, owner.selectedIds.size());
                builder.setTitle(positiveText);
                builder.setMessage(negativeText);
                builder.setNegativeButton(R.string.cancel, new DeleteCancelListener(this));
                builder.setPositiveButton(R.string.ok, new DeleteConfirmListener(this));
                builder.show();
                result = true;
                break;
            case R.id.session_list_menu_context_edit:
                // Copies the boxed ids into a primitive array for the intent, in the iteration
                // order of selectedIds.
                long[] selectedIds = new long[owner.selectedIds.size()];
                int idx = 0;
                for (Long id : owner.selectedIds) {
                    selectedIds[idx++] = id;
                }
                Intent intent = SessionsActivity.intentForSessions(owner.getActivity(), selectedIds);
                owner.getActivity().startActivity(intent);
                owner.finishActionMode();
                result = true;
                break;
            default:
                // other items are ignored
                break;
        }
        // True marks the click as handled; items other than delete and edit return false.
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        owner.actionMode = null;
        // Walks the list's views to depth 2, matches CheckBoxes through CheckBoxFilter and
        // unchecks each one.
        for (View v : ViewFinder.of(owner.listView)
                .addMatcher(new CheckBoxFilter(this))
                .findAllToDepth(2)) {
            CheckBox cb = ((CheckBox) v);
            cb.setChecked(false);
        }
        owner.listView.setOverlayEnabled(false);
        // Emptying the selection last leaves the next action mode starting with no ids selected.
        owner.selectedIds.clear();
    }
}
