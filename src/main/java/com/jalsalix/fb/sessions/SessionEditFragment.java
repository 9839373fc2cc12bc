/*
 * Screen for editing or deleting one or more stored sessions: type, start time and duration, and
 * intensity calibration. onCreate reads the ids and starts the session loader, and
 * handleLoadResult fills the fields from the first row. Once a type is set, setSessionType
 * restarts the group loader, whose result decides whether intensity can be calibrated. Save and
 * delete run as AsyncTasks against the content resolver, and a finished save sends message 0 to
 * FinishHandler, which leaves the screen. Duration edits are written at once by
 * SaveSessionsRunnable on a new thread.
 */
package com.jalsalix.fb.sessions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.ui.ActionTitleView;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.FuelContract;
import com.jalsalix.fuel.data.SessionGroup;
import com.jalsalix.fuel.data.SessionType;

import galralio.FontLoader;
import galralio.Logger;
import galralio.TextBlanks;
import galralio.TimeFormat;
import galralio.TimeUtils;

import java.security.InvalidParameterException;
import java.util.HashMap;

/**
 * Edit session type, duration and intensity.
 */
public class SessionEditFragment extends Fragment
        implements LoaderManager.LoaderCallbacks, View.OnClickListener,
        SessionDurationFragment.DurationCallback, SessionIntensityFragment.CalibrationListener {

    private static final String TAG = SessionEditFragment.class.getSimpleName();

    /**
     * Argument key under which newInstance stores the session ids that onCreate reads back.
     */
    private static final String SESSION_IDS_TAG = "SESSION_IDS_TAG";
    /**
     * Used as switch case labels; this compiles because final fields with literal initializers are
     * constant expressions, and the two ids must stay distinct.
     */
    private final int sessionLoaderId = 0;

    private final int groupLoaderId = 1;
    /**
     * Maps the stored intensity values low, medium and high to localized labels; it is filled in
     * onCreate, and an unknown value maps to null.
     */
    private final HashMap<String, String> intensityLabels = new HashMap<String, String>();
    private ViewGroup sessionTypeGroup;
    private TextView sessionTypeText;
    private TextView titleText;
    private ViewGroup durationGroup;
    private TextView durationText;
    private TextView durationLabel;
    private ViewGroup intensityGroup;
    private TextView intensityText;
    private TextView intensityLabel;
    private View intensitySeparator;
    private View durationSeparator;
    private Button deleteButton;
    /**
     * The package-visible fields below are read and written directly by the listeners, runnables
     * and tasks in this package.
     */
    long[] sessionIds;
    String sessionTypeTag;
    long sessionTime;
    /**
     * -1 marks the duration as not yet loaded; handleLoadResult copies row values only while it is
     * negative, so an edited duration survives a reload.
     */
    long duration = -1;
    long timezoneOffset;
    long dstOffset;
    /**
     * True when more than one id is edited; type changes and deletes still apply, but time,
     * duration and intensity edits do not.
     */
    boolean multiple;
    private SaveSessionsTask saveTask;
    DeleteSessionsTask deleteTask;
    /**
     * Set only by onDurationChanged; SaveSessionsTask rewrites time, duration and totals only when
     * it is set.
     */
    private boolean timeChanged;
    /**
     * Once true, the screen locks intensity, duration and type.
     */
    private boolean calibrated;
    private String intensityTag;
    /**
     * Becomes true only when the group query finds the type's group and the session is no more
     * than a week old.
     */
    private boolean calibratable;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; the ids
     * travel in the arguments instead.
     */
    public SessionEditFragment() {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks interface passes an Object, hence the cast.
        handleLoadResult(loader, (Cursor) data);
    }

    public static SessionEditFragment newInstanceForSession(long session) {
        final long[] sessions = {session};
        return newInstance(sessions);
    }

    /**
     * Keeping the ids in the argument bundle lets them survive re-creation of the fragment.
     */
    public static SessionEditFragment newInstance(long[] sessions) {
        final SessionEditFragment instance = new SessionEditFragment();
        final Bundle args = new Bundle();
        args.putLongArray(SESSION_IDS_TAG, sessions);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // A fragment made without newInstance has no such arguments and fails here or on the next
        // line.
        sessionIds = args.getLongArray(SESSION_IDS_TAG);
        multiple = sessionIds.length > 1;
        // Only the session loader starts here; the group loader waits for setSessionType.
        getLoaderManager().initLoader(sessionLoaderId, null, this);

        setHasOptionsMenu(true);

        // The labels come from resources, so they follow the device language.
        final Resources resources = getActivity().getResources();
        intensityLabels.put("low", resources.getString(R.string.session_intensity_easy));
        intensityLabels.put("medium", resources.getString(R.string.session_intensity_medium));
        intensityLabels.put("high", resources.getString(R.string.session_intensity_all_out));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View content = inflater.inflate(R.layout.sessions_edit_fragment, container, false);

        sessionTypeGroup = (ViewGroup) content.findViewById(R.id.session_edit_session_type_group);
        sessionTypeGroup.setOnClickListener(this);

        titleText = (TextView) content.findViewById(R.id.session_edit_session_title);
        sessionTypeText = (TextView) content.findViewById(R.id.session_edit_session_type);

        durationGroup = (ViewGroup) content.findViewById(R.id.session_edit_duration_group);
        durationGroup.setOnClickListener(this);
        durationLabel = (TextView) content.findViewById(R.id.session_edit_duration_label);
        durationText = (TextView) content.findViewById(R.id.session_edit_duration);
        durationSeparator = content.findViewById(R.id.session_edit_duration_separator);

        intensityGroup = (ViewGroup) content.findViewById(R.id.session_edit_intensity_group);
        intensityGroup.setOnClickListener(this);
        intensityLabel = (TextView) content.findViewById(R.id.session_edit_intensity_label);
        intensityText = (TextView) content.findViewById(R.id.session_edit_intensity);
        intensitySeparator = content.findViewById(R.id.session_edit_intensity_separator);

        deleteButton = (Button) content.findViewById(R.id.session_edit_delete);
        deleteButton.setTypeface(FontLoader.getTypeface(getActivity()));

        // The quantity string picks singular or plural wording from the number of sessions.
        final String deleteButtonText = getResources().getQuantityString(R.plurals.session_delete, sessionIds.length);
        deleteButton.setText(deleteButtonText);
        deleteButton.setOnClickListener(this);

        // Duration and intensity apply to one session only, and intensity starts hidden in every
        // case until the group result or onResume shows it.
        if (sessionIds.length > 1) {
            setDurationVisible(false);
            setIntensityVisible(false);
        }

        setIntensityVisible(false);

        return content;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Clearing the menu leaves the Save action view as its only item.
        menu.clear();
        final MenuItem buttonItem = menu.add(null);
        buttonItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        final ActionTitleView customView = new ActionTitleView(getActivity(), R.string.save,
                R.drawable.action_bar_header_icon_check);
        customView.setOnClickListener(new SaveClickListener(SessionEditFragment.this));
        buttonItem.setActionView(customView);
    }

    private void setDurationEnabled(boolean enable) {
        durationGroup.setEnabled(enable);
        durationLabel.setEnabled(enable);
        durationText.setEnabled(enable);
    }

    private void setDurationVisible(boolean show) {
        durationGroup.setVisibility(show ? View.VISIBLE : View.GONE);
        durationSeparator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setIntensityEnabled(boolean enable) {
        intensityGroup.setEnabled(enable);
        intensityLabel.setEnabled(enable);
        intensityText.setEnabled(enable);
    }

    private void setIntensityVisible(boolean show) {
        intensityGroup.setVisibility(show ? View.VISIBLE : View.GONE);
        intensitySeparator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A non-null saveTask means a save is running, so repeated taps start nothing until
     * onSaveFinished clears it.
     */
    final void startSave() {
        if (null == saveTask) {
            saveTask = new SaveSessionsTask();
            // Boxed copy, because AsyncTask.execute takes object varargs.
            final Long[] sessions = new Long[sessionIds.length];
            for (int i = 0; i < sessions.length; i++) {
                sessions[i] = sessionIds[i];
            }
            saveTask.execute(sessions);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.session_edit_session_type_group:
                ((SessionsActivity) getActivity()).showFragment(SessionTagFragment.newInstance(sessionTypeTag, this), null);
                return;
            case R.id.session_edit_duration_group:
                // With several sessions this row does nothing.
                if (!multiple) {
                    Time time = TimeUtils.timeFromMillis(sessionTime);
                    TimeUtils.subtractOffset(time, timezoneOffset, dstOffset);
                    ((SessionsActivity) getActivity()).showSessionHistory(this, sessionTime, duration);
                }
                return;
            case R.id.session_edit_intensity_group:
                if (!multiple) {
                    // Confirming the warning opens the tag screen through ConfirmClickListener.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog));
                    builder.setTitle(R.string.session_intensity_warning_title);
                    builder.setMessage(R.string.session_intensity_warning);
                    builder.setNegativeButton(R.string.cancel, new CancelClickListener(SessionEditFragment.this));
                    builder.setPositiveButton(R.string.session_intensity_confirm, new ConfirmClickListener(SessionEditFragment.this));
                    builder.show();
                }
                return;
            case R.id.session_edit_delete:
                confirmDelete();
                return;
        }
    }

    private void confirmDelete() {
        // No dialog is shown while a delete is running.
        if (null == deleteTask) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog));
            final String dialogTitle = getResources().getQuantityString(
                    R.plurals.session_delete, sessionIds.length);
            final String dialogMessage = getResources().getQuantityString(
                    R.plurals.session_delete_confirm, sessionIds.length);
            builder.setTitle(dialogTitle);
            builder.setMessage(dialogMessage);
            // A null listener makes Cancel simply dismiss the dialog.
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DeleteClickListener(SessionEditFragment.this));
            builder.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The labels and enabled states are rebuilt from the fields each time the screen comes
        // back, for example after the tag or calibration screens have changed them.
        final String title =
                getResources().getQuantityString(R.plurals.session_edit, sessionIds.length);
        getActivity().setTitle(title);

        // An empty tag means none has been chosen yet; setSessionType stores an empty string for
        // that case.
        if (null != sessionTypeTag && !"".equals(sessionTypeTag)) {
            titleText.setText(R.string.session_edit_session_title);
            sessionTypeText.setText(sessionTypeTag);

            // The intensity row is shown only for a single session of a type that can be
            // calibrated.
            if (calibratable && !multiple)
                setIntensityVisible(true);

            // intensity can only be calibrated for sessions shorter than six hours
            if (calibratable && !calibrated && duration < 21600000L)
                setIntensityEnabled(true);

            // A calibrated session is locked: intensity is shown read-only, and duration and type
            // are disabled.
            if (calibrated) {
                setIntensityVisible(true);
                setIntensityEnabled(false);
                setDurationEnabled(false);
                sessionTypeGroup.setEnabled(false);
            }

        } else {
            titleText.setText(R.string.session_edit_choose_title);
            sessionTypeText.setText(R.string.session_edit_session_title);
        }

        durationText.setText(TimeFormat.formatElapsedTime(duration));

        // A blank tag means the original, uncalibrated intensity.
        if (TextBlanks.isBlank(intensityTag))
            intensityText.setText(R.string.session_intensity_original);
        else
            intensityText.setText(intensityLabels.get(intensityTag));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case sessionLoaderId:
                // Builds one placeholder per id, so ids are bound rather than pasted into the SQL;
                // for example, ids 5 and 9 give "(?, ?)" with args {"5", "9"}.
                StringBuilder idPartBuilder = new StringBuilder();
                String[] args = new String[sessionIds.length];
                idPartBuilder.append("(");
                for (int i = 0; i < sessionIds.length; i++) {
                    args[i] = Long.toString(sessionIds[i]);
                    idPartBuilder.append("?");
                    if (i < (sessionIds.length - 1)) {
                        idPartBuilder.append(", ");
                    }
                }
                idPartBuilder.append(")");

                // Rows marked deleted are excluded, and newest-first order makes the first row the
                // latest session, which is the row handleLoadResult reads.
                return new CursorLoader(getActivity(),
                    ActivityContract.ACTIVITIES_URI,
                    new String[] {
                        "_id",
                        "session_type_tag",
                        "idealized_timestamp",
                        "gmt_timestamp",
                        "dst_offset",
                        "timezone_offset",
                        "duration",
                        "session_intensity",
                        "calibrated",
                    },
                    "_id IN" +
                        idPartBuilder.toString() +
                        " AND deleted = 0",
                    args,
                    "idealized_timestamp DESC");
            case groupLoaderId:
                // With no tag yet, control falls through to the default case and throws.
                if (null != sessionTypeTag) {
                    // The group is matched by localization key when the shown name maps back to
                    // one, and otherwise by the tag itself.
                    final String withLocalizationKey = SessionType.getKeyForLocalizedName(getResources(), sessionTypeTag);
                    return new CursorLoader(getActivity(), SessionGroup.SESSION_GROUP_URI,
                        SessionGroup.LEVEL_COLUMNS,
                        "localization_id = ? ",
                        new String[] {withLocalizationKey == null ? sessionTypeTag : withLocalizationKey}, null);
                }
            default:
                throw new InvalidParameterException("Invalid loader id: " + id);
        }
    }

    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case sessionLoaderId:
                // No undeleted row for these ids leaves nothing to edit, so message 0 makes
                // FinishHandler leave the screen.
                if (!cursor.moveToFirst()) {
                    handler.sendEmptyMessage(0);
                    return;
                }
                // The type comes from the first row only, and only when none has been chosen yet;
                // setSessionType then triggers the group query.
                if (null == sessionTypeTag) {
                    final String tag = cursor.getString(cursor.getColumnIndex("session_type_tag"));
                    setSessionType(SessionType.getLocalizedNameOrDefault(getResources(), tag, tag));
                }

                if (!multiple) {
                    // Stored values are copied only on the first load, so later reloads keep the
                    // user's edits.
                    if (duration < 0) {
                        duration = cursor.getLong(cursor.getColumnIndex("duration"));

                        durationText.setText(TimeFormat.formatElapsedTime(duration));

                        sessionTime = cursor.getLong(cursor.getColumnIndex("idealized_timestamp"));
                        dstOffset = cursor.getLong(cursor.getColumnIndex("dst_offset"));
                        timezoneOffset = cursor.getLong(cursor.getColumnIndex("timezone_offset"));

                        // The calibrated column holds 1 for true.
                        calibrated = cursor.getInt(cursor.getColumnIndex("calibrated")) == 1;
                        final String intensity = cursor.getString(cursor.getColumnIndex("session_intensity"));
                        intensityTag = intensity;

                        if (TextBlanks.isBlank(intensity))
                            intensityText.setText(getActivity().getResources()
                                .getString(R.string.session_intensity_original));
                        else
                            intensityText.setText(intensityLabels.get(intensity));
                    }

                    // 604800000 ms is seven days, so a session that started before this cut-off
                    // becomes read-only.
                    final long oneWeekAgo = TimeUtils.nowUtc().toMillis(false) - 604800000L;

                    if (oneWeekAgo > sessionTime) {
                        setDurationEnabled(false);
                        setIntensityEnabled(false);
                        getView().findViewById(R.id.session_edit_uneditable_message).setVisibility(View.VISIBLE);
                        calibratable = false;
                    } else {
                        setDurationEnabled(true);
                        getView().findViewById(R.id.session_edit_uneditable_message).setVisibility(View.GONE);

                        // Intensity stays editable only for uncalibrated sessions under the
                        // six-hour limit.
                        if (!calibrated && duration < 21600000L)
                            setIntensityEnabled(true);
                        else
                            setIntensityEnabled(false);

                        if (calibrated) {
                            setIntensityEnabled(false);
                            setIntensityVisible(true);
                            setDurationEnabled(false);
                            sessionTypeGroup.setEnabled(false);
                        }
                    }
                }
                return;
            case groupLoaderId:
                // Any row means the type belongs to a calibration group.
                if (cursor.moveToFirst()) {
                    Logger.info(TAG, "Session type belongs to group that is eligible for calibration. " + sessionTypeTag);
                    // This is the same one-week cut-off as the session load, written as the
                    // opposite test.
                    calibratable = TimeUtils.nowUtc().toMillis(false) - 604800000L <= sessionTime;
                    // The intensity row is shown only when a single session is edited.
                    setIntensityVisible(!multiple);
                } else {
                    setIntensityVisible(false);
                }
                return;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Null or empty input clears the tag to an empty string and shows the choose prompt. A real
     * name also restarts the group query, so calibratability follows the new type.
     */
    public void setSessionType(String sessionType) {

        if (null == sessionType || "".equals(sessionType)) {
            sessionTypeTag = "";
            titleText.setText(R.string.session_edit_choose_title);
            sessionTypeText.setText(R.string.session_edit_session_title);
        } else {
            sessionTypeTag = sessionType;
            titleText.setText(R.string.session_edit_session_title);
            sessionTypeText.setText(sessionTypeTag.trim());

            Logger.info(TAG, "load session group intensity rates when custom tag exists");
            getLoaderManager().restartLoader(groupLoaderId, null, this);
        }

    }

    @Override
    public void onDurationChanged(Time newStartTime, long newDuration) {
        // The new window is stored and written at once on a new thread, without waiting for Save;
        // timeChanged makes a later Save write it again.
        sessionTime = newStartTime.toMillis(false);
        duration = newDuration;
        timeChanged = true;
        new Thread(new SaveSessionsRunnable(this)).start();
    }

    @Override
    public void applyCalibration(String calibrationLevel, int min, int max) {
        // Only the level and its label are recorded here; min and max go unused, and the
        // calibrated flag locks the screen on the next onResume.
        calibrated = true;
        intensityTag = calibrationLevel;
        if (TextBlanks.isBlank(calibrationLevel))
            intensityText.setText(getActivity().getResources().getString(R.string.session_intensity_original));
        else
            intensityText.setText(intensityLabels.get(calibrationLevel));
    }

    /**
     * Performs the Save writes off the UI thread for every id, then reports completion through the
     * handler in onPostExecute.
     */
    class SaveSessionsTask extends AsyncTask<Long, Void, Void> {

        /** The enclosing fragment, used by the toast shown from this task. */
        final SessionEditFragment fragment = SessionEditFragment.this;

        private SaveSessionsTask() {
        }

        @Override
        protected Void doInBackground(Long... sessions) {
            // The activity is read on the worker thread; without one nothing is written, though
            // the finish message is still sent.
            final Activity activity = getActivity();
            if (null != activity) {
                final ContentResolver resolver = activity.getContentResolver();
                if (null != resolver) {
                    for (final Long session : sessions) {
                        if (null != session) {
                            ContentValues values = new ContentValues();
                            // Type tags are stored as shown, as the session lookups read them.
                            if (!"".equals(sessionTypeTag) && null != sessionTypeTag) {
                                values.put("session_type_tag",
                                    sessionTypeTag);
                            } else {
                                // A blank tag is stored as null, and the field itself is also set
                                // to null.
                                sessionTypeTag = null;
                                values.put("session_type_tag", sessionTypeTag);
                            }
                            // Time and totals are rewritten only for a single session whose time
                            // was edited.
                            if (!multiple && timeChanged) {
                                ContentValues totals = buildSessionTotals(resolver, sessionTime, duration);
                                if (0 == totals.size()) {
                                    // The toast is shown only while the fragment is visible, and
                                    // it is posted because this runs on a worker thread.
                                    if (isVisible()) {
                                        activity.runOnUiThread(new AsyncToastRunnable(this));
                                    }
                                } else {
                                    values.put("idealized_timestamp", sessionTime);
                                    Time time = TimeUtils.timeFromMillis(sessionTime);
                                    // gmt_timestamp is derived from the start time by
                                    // TimeUtils.subtractOffset with the stored timezone and DST
                                    // offsets.
                                    TimeUtils.subtractOffset(time, timezoneOffset, dstOffset);
                                    values.put("gmt_timestamp", time.toMillis(false));
                                    values.put("duration", duration);
                                    values.putAll(totals);
                                }
                            }
                            values.put("dirty", true);
                            resolver.update(ActivityContract.getActivityUri(session), values, null, null);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            onSaveFinished(v);
        }

        protected void onSaveFinished(Void v) {
            // Clearing saveTask allows a new save, and message 0 then closes the screen.
            saveTask = null;
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Deletes each session row through the content resolver in the background; unlike
     * SaveSessionsTask, it sends no finish message.
     */
    class DeleteSessionsTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... sessions) {
            for (final Long session : sessions) {
                getActivity().getContentResolver().delete(ActivityContract.getActivityUri(session), null, null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            this.onDeleteFinished(v);
        }

        protected void onDeleteFinished(Void v) {
            // Clearing deleteTask lets confirmDelete show its dialog again.
            deleteTask = null;
        }
    }

    /**
     * Created along with the fragment, so FinishHandler can check isAdded before it backs out.
     */
    private Handler handler = new FinishHandler(SessionEditFragment.this);

    /**
     * Sums fuel, steps, calories and distance over the samples from sessionTime up to, but not
     * including, sessionTime + duration. For example, step samples of 10 and 15 give steps = 25.
     * Returns an empty set when the cursor is null or has no rows, and callers read that as no data.
     */
    public static ContentValues buildSessionTotals(ContentResolver resolver, long sessionTime, long duration) {
        ContentValues values = new ContentValues();
        // The end passed is sessionTime + duration - 1; for example, start 1000 with duration 500
        // queries 1000 through 1499.
        Cursor data = resolver.query(FuelContract.aggregateSampleUri(sessionTime, sessionTime + duration - 1, 86400000L),
            new String[] {
                "fuel",
                "steps",
                "calories",
                "distance",
                "idealized_timestamp"
            },
            null, null, null);
        int calories = 0;
        double distance = 0;
        int fuel = 0;
        int steps = 0;
        // A null cursor has nothing to close and leaves the result empty.
        if (null == data) {
            Logger.warn(TAG, "Samples cursor is null while trying to generate new session totals");
        } else if (0 == data.getCount()) {
            Logger.warn(TAG, "Samples cursor is empty while trying to generate new session totals");
            data.close();
        } else {
            // Columns are read by position in projection order: fuel, steps, calories, distance;
            // the timestamp column is never read.
            data.moveToFirst();
            do {
                fuel += data.getInt(0);
                steps += data.getInt(1);
                calories += data.getInt(2);
                distance += data.getDouble(3);
            } while (data.moveToNext());
            data.close();
            values.put("fuel", fuel);
            values.put("steps", steps);
            values.put("calories", calories);
            values.put("distance", distance);
        }
        return values;
    }
}
