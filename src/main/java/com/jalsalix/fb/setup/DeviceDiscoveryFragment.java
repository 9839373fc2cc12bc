/*
 * Runs the setup screen that shows band discovery as a header, a content view inside a ViewFlipper
 * and a footer. refreshUi rebuilds all three whenever registration state, scan state or the
 * discovered-device list changes. Device events arrive through the DeviceListener callbacks. A
 * found device is tracked as connecting until it reports an id. A DeviceQueryTask then looks that
 * id up in the device table off the main thread, waits up to two seconds for its band color, and
 * hands the result back on the main thread. Only the first looked-up device is added to the list.
 * The view builders use the inflater, typeface and containers stored in onCreateView, so refreshUi
 * needs the view to exist.
 */
package com.jalsalix.fb.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.DeviceListener;

import galralio.FontLoader;
import galralio.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DeviceDiscoveryFragment extends Fragment implements DeviceListener {

	// Tag for logging
	private static final String TAG = DeviceDiscoveryFragment.class.getSimpleName();

	/**
	 * Maps a band color code to its large drawable. A code with no entry gives the default passed
	 * to get, or null when none is given.
	 */
	private final static SparseArray<Integer> BAND_IMAGES_LARGE = new SparseArray<Integer>();
	/**
	 * Uses the same color codes as the large set, but is package-visible rather than private.
	 */
	final static SparseArray<Integer> BAND_IMAGES_SMALL;

	static {
		BAND_IMAGES_LARGE.put(0, R.drawable.association_galralio_large_black);
		BAND_IMAGES_LARGE.put(5, R.drawable.association_galralio_large_volt);
		BAND_IMAGES_LARGE.put(7, R.drawable.association_galralio_large_pink);
		BAND_IMAGES_LARGE.put(8, R.drawable.association_galralio_large_crimson);
		BAND_IMAGES_LARGE.put(10, R.drawable.association_galralio_large_gold);

		BAND_IMAGES_SMALL = new SparseArray<Integer>();
		BAND_IMAGES_SMALL.put(0, R.drawable.association_galralio_small_black);
		BAND_IMAGES_SMALL.put(5, R.drawable.association_galralio_small_volt);
		BAND_IMAGES_SMALL.put(7, R.drawable.association_galralio_small_pink);
		BAND_IMAGES_SMALL.put(8, R.drawable.association_galralio_small_crimson);
		BAND_IMAGES_SMALL.put(10, R.drawable.association_galralio_small_gold);
	}

	private Handler handler;

	private LayoutInflater inflater;

	private LinearLayout headerContainer;
	private LinearLayout footerContainer;
	/**
	 * Stays null until onCreateView runs, and setNoDevices uses that to tell whether a redraw is
	 * possible yet.
	 */
	ViewFlipper contentFlipper;

	/**
	 * Backs the SimpleAdapter directly. Each map holds DEVICE_ID as a Long, DEVICE_NAME as a
	 * String, BAND_COLOR as an Integer and DEVICE_OBJECT as the BandConnection; other methods cast
	 * these without checks.
	 */
	private List<Map<String, ?>> deviceList;

	/**
	 * Whether this user has no registered devices.
	 * Used to indicate to the user to visit the Nike+ website to register their band.
	 */
	private boolean noDevices;

	// devices in the process of connecting
	private Set<BandConnection> connectingDevices;

	// device lookups in progress
	private int pendingLookups;

	// currently scanning
	private boolean scanning;

	// typeface
	Typeface typeface;

	/**
	 * Id of the device currently selected for syncing.
	 */
	long selectedDeviceId;

	// Used to display device list
	ListView listView;
	private SimpleAdapter adapter;

	/**
	 *
	 * @param noDevices {@code true} if there are no registered devices.
	 * @return A {@code DeviceDiscoveryFragment}.
     */
	public static DeviceDiscoveryFragment newInstance(boolean noDevices) {
		// onCreate reads this key, defaulting to true when the key is absent.
		Bundle args = new Bundle();
		args.putBoolean("NO_DEVICES_EXTRA", noDevices);
		DeviceDiscoveryFragment discoveryFragment = new DeviceDiscoveryFragment();
		discoveryFragment.setArguments(args);
		return discoveryFragment;
	}

	/**
	 * Call after initialization to set whether any devices have been registered by this user.
	 *
	 * @param noDevices {@code true} if there are no currently registered devices.
     */
	public void setNoDevices(boolean noDevices) {
		this.noDevices = noDevices;
		// Before the view exists the flag is only stored, and the first refreshUi from
		// onCreateView applies it.
		if (contentFlipper != null) {
			refreshUi();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, noDevices keeps its field default of false.
		if (getArguments() != null)
			noDevices = getArguments().getBoolean("NO_DEVICES_EXTRA", true);
		// Passed to readBandColor as the handler for the color callbacks.
		handler = new Handler(Looper.getMainLooper());
		deviceList = new ArrayList<Map<String, ?>>();

		connectingDevices = new HashSet<BandConnection>();

		// Starting as scanning makes the first refreshUi with an empty list show the searching
		// state rather than not-found.
		scanning = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LoaderManager loaderManager = getLoaderManager();
		Activity activity = getActivity();
		// Returns no view when the fragment has no activity or loader manager; the containers then
		// stay null.
		if (loaderManager != null && activity != null) {
			typeface = FontLoader.getTypeface(activity);
			this.inflater = inflater;
			View rootView = inflater.inflate(R.layout.setup_discovery_fragment, container, false);

			// All of the real views will be displayed in these containers
			headerContainer = (LinearLayout) rootView.findViewById(R.id.discovery_header_container);
			contentFlipper = (ViewFlipper) rootView.findViewById(R.id.discovery_content_container);
			footerContainer = (LinearLayout) rootView.findViewById(R.id.discovery_footer_container);

			// The list must exist before refreshUi, because the multi-device branch shows
			// listView.
			setupList(activity);
			refreshUi();
			return rootView;
		} else {
			return null;
		}
	}

	/**
	 * The fade only matters when the flipper advances; with no activity, animations are cleared
	 * even if enable is true.
	 */
	void setAnimationsEnabled(boolean enable) {
		Activity activity = getActivity();
		if (activity != null && enable) {
			contentFlipper.setInAnimation(activity, R.anim.association_fade_in);
			contentFlipper.setOutAnimation(activity, R.anim.association_fade_out);
		} else {
			contentFlipper.setInAnimation(null);
			contentFlipper.setOutAnimation(null);
		}
	}

	private void setupList(Activity activity) {
		listView = new ListView(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(params);

		float dpi = activity.getResources().getDisplayMetrics().density;
		// Turns 190dp into pixels with rounding; at density 2.0, 190*2.0+0.5 = 380.5, which
		// truncates to 380.
		int vf = (int) (190*dpi + 0.5f);
        listView.setPadding(0, vf, 0, vf);

		listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		listView.setScrollbarFadingEnabled(false);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// Each key is paired by position with a view id: the name goes to the text view, the id to
		// the radio button and the color to the image. SimpleAdapter asks the view binder before
		// its default binding.
		adapter = new SimpleAdapter(
				activity,
				deviceList,
				R.layout.setup_discovery_item_single,
				new String[] { "DEVICE_NAME", "DEVICE_ID", "BAND_COLOR" },
				new int[] { R.id.tv_list_item_device_name, R.id.rb_list_item_device_selected,
						R.id.img_list_item_device_image }
		);
		// The listener receives this fragment rather than the adapter.
		listView.setOnItemClickListener(new RadioItemClickListener(this));
		adapter.setViewBinder(new DeviceViewBinder(this, activity));
		listView.setAdapter(adapter);
	}

	private void setHeader(View headerView) {
		headerContainer.removeAllViews();
		headerContainer.addView(headerView);
	}

	/**
	 * Every call appends a new child and flips to it. The runnable is posted to the flipper, so it
	 * runs after this flip has been requested.
	 */
	private void showContent(View contentView) {
		contentFlipper.addView(contentView);
		contentFlipper.showNext();
		contentFlipper.post(new ClearExtraViewsRunnable(this));
	}

	private void setFooter(View footerView) {
		footerContainer.removeAllViews();
		footerContainer.addView(footerView);
	}

	// HEADER VIEWS

	private View createSearchingHeader() {
		View view = inflater.inflate(R.layout.setup_discovery_searching_header, null);
		TextView tv = (TextView) view.findViewById(R.id.tv_searching);
		tv.setTypeface(typeface);
		return view;
	}

	private View createFoundHeader() {
		// Assumes a non-empty list; refreshUi calls this only when the list holds exactly one
		// device.
		Map<String, ?> device = deviceList.get(0);
		View view = inflater.inflate(R.layout.setup_discovery_found_header, null);

		TextView foundTv = (TextView) view.findViewById(R.id.tv_found);
		foundTv.setTypeface(typeface);

		TextView tv = (TextView) view.findViewById(R.id.tv_device_name);
		tv.setVisibility(View.VISIBLE);
		tv.setTypeface(typeface);
		// DEVICE_NAME is cast to String and shown upper-cased.
		tv.setText(((String) device.get("DEVICE_NAME")).toUpperCase());
		return view;
	}

	private View createMultiFoundHeader() {
		View view = inflater.inflate(R.layout.setup_discovery_found_header, null);
		TextView foundTv = (TextView) view.findViewById(R.id.tv_found);
		foundTv.setTypeface(typeface);

		((TextView) view.findViewById(R.id.tv_multi_found_device_prompt)).setVisibility(View.VISIBLE);

		return view;
	}

	private View createNotFoundHeader() {
		View view = inflater.inflate(R.layout.setup_discovery_not_found_header, null);
		TextView tv = (TextView) view.findViewById(R.id.tv_need_some_help);
		tv.setTypeface(typeface);
		return view;
	}

	private View createNoDevicesHeader() {
		View view = inflater.inflate(R.layout.setup_discovery_no_devices_header, null);
		TextView tv = (TextView) view.findViewById(R.id.tv_fb_not_found);
		tv.setTypeface(typeface);
		return view;
	}

	// CONTENT VIEWS
	private View createGhostImage() {
		ImageView image = new ImageView(getActivity());
		image.setImageResource(R.drawable.association_galralio_large_ghost);
		return image;
	}

	private View createBandImage() {
		ImageView image = new ImageView(getActivity());
		// The Integer is unboxed, so a missing BAND_COLOR would throw; an unlisted color code
		// yields resource id 0.
		int color = (Integer) deviceList.get(0).get("BAND_COLOR");
		image.setImageResource(BAND_IMAGES_LARGE.get(color, 0));
		return image;
	}

	private View getListView() {
		return listView;
	}

	private View createDefaultBandImage() {
		ImageView image = new ImageView(getActivity());
		// Without a default, get returns the entry stored under color code 0.
		image.setImageResource(BAND_IMAGES_LARGE.get(0));
		return image;
	}

	// FOOTER VIEWS
	private View createFoundFooter() {
		View view = inflater.inflate(R.layout.setup_discovery_found_footer, null);
		Button actionButton = (Button) view.findViewById(R.id.button_get_started);
		actionButton.setTypeface(typeface);
		return view;
	}

	private View createEmptyView() {
		return new View(getActivity());
	}

	private View createNotFoundFooter() {
		View view = inflater.inflate(R.layout.setup_discovery_not_found_footer, null);
		Button actionButton = (Button) view.findViewById(R.id.button_retry_discovery);
		actionButton.setTypeface(typeface);
		return view;
	}

	private View createNoDevicesFooter() {
		View view = inflater.inflate(R.layout.setup_discovery_no_devices_footer, null);
		Button actionButton = (Button) view.findViewById(R.id.button_go_to_nike_dot_com);
		actionButton.setTypeface(typeface);
		return view;
	}

	// DEVICE CALLBACK METHODS
	@Override
	public void onScanStarted() {
		Logger.info(TAG, "onScanStarted()");
		scanning = true;
		refreshUi();
	}

	@Override
	public void onScanStopped() {
		Logger.info(TAG, "onScanStopped()");
		scanning = false;
		refreshUi();
	}

	@Override
	public void onDeviceFound(BandConnection device) {
		// Bluetooth device discovered, we don't have the device ID yet
		Logger.info(TAG, "onDeviceConnecting");
		// No id exists yet, so the device is only counted as connecting, which keeps refreshUi on
		// the searching state. No redraw happens here.
		connectingDevices.add(device);
	}

	@Override
	public void onDeviceUpdate(BandConnection device, long id) {
		// we have a new device ID
		Logger.info(TAG, "onDeviceConnected:" + id);
		// The device leaves the connecting set before its lookup is counted, so the searching
		// state holds only through pendingLookups.
		connectingDevices.remove(device);
		DeviceQueryTask task = new DeviceQueryTask();
		// Counted before execute, so any redraw during the lookup still sees work pending.
		// handleDeviceResult decrements it on the main thread, and every update starts a new task,
		// even for the same device.
		pendingLookups++;
		task.execute(new DiscoveredDevice(device, id));
	}

	@Override
	public void onDeviceLost(BandConnection device) {
		Logger.info(TAG, "onDeviceDisconnected()");
		connectingDevices.remove(device);
		removeDevice(device);
	}

	/**
	 * Results arriving while a device is already listed are dropped; their lookup count was still
	 * decremented.
	 */
	private void addDevice(Map<String, ?> map) {
		if (deviceList.isEmpty()) {
			// we currently only support one device at a time
			deviceList.add(map);
			adapter.notifyDataSetChanged();
			refreshUi();
		}
	}

	/**
	 * Matches by reference on the stored BandConnection and removes every matching entry. It
	 * clears the selection if the selected id goes, and redraws even when nothing matched.
	 */
	private void removeDevice(BandConnection device) {
		Iterator<Map<String, ?>> listIterator = deviceList.iterator();
		while (listIterator.hasNext()) {
			Map<String, ?> map = listIterator.next();
			BandConnection object = (BandConnection) map.get("DEVICE_OBJECT");
			if (object == device) {
				long id = (Long) map.get("DEVICE_ID");
				if (id == selectedDeviceId)
					selectedDeviceId = -1;
				listIterator.remove();
			}
		}
		adapter.notifyDataSetChanged();
		refreshUi();
	}

	/**
	 * Bundles the connection with its id so the task can take one parameter.
	 */
	private class DiscoveredDevice {
		public final BandConnection device;
		public final long deviceId;

		public DiscoveredDevice(BandConnection device, long id) {
			this.device = device;
			this.deviceId = id;
		}
	}

	/**
	 * Priority: no registered devices, then empty list (searching or not found), then one device,
	 * then several. Example: with a device list empty, scanning false and pendingLookups 1, the
	 * searching screen stays up.
	 */
	private void refreshUi() {
		Logger.info(TAG, "Connecting devices: " + connectingDevices.size());
		if (noDevices) {
			// if there are no registered devices, show the screen that points the user to nike.com
			setAnimationsEnabled(false);
			setHeader(createNoDevicesHeader());
			showContent(createDefaultBandImage());
			setFooter(createNoDevicesFooter());
		} else if (deviceList.size() == 0) {
			// An empty list clears the selection. That makes the next single-device redraw
			// animate.
			selectedDeviceId = -1;
			if (scanning || (pendingLookups > 0) || (connectingDevices.size() > 0)) {
				// if we are scanning, looking up or connecting devices, keep searching
				setAnimationsEnabled(false);
				setHeader(createSearchingHeader());
				showContent(createGhostImage());
				setFooter(createEmptyView());
			} else {
				setAnimationsEnabled(false);
				setHeader(createNotFoundHeader());
				showContent(createGhostImage());
				setFooter(createNotFoundFooter());
			}
		} else {
			if (deviceList.size() == 1) {
				// The fade is on only when no device was selected, that is, on the first redraw
				// after the list was empty. Later redraws of the same device flip without
				// animation.
				setAnimationsEnabled(selectedDeviceId != -1 ? false : true);
				selectedDeviceId = (Long) deviceList.get(0).get("DEVICE_ID");
				setHeader(createFoundHeader());
				showContent(createBandImage());
				setFooter(createFoundFooter());
			} else {
				setAnimationsEnabled(false);
				// With several devices an existing selection is kept; only an empty selection
				// falls back to the first entry.
				if (selectedDeviceId == -1)
					selectedDeviceId = (Long) deviceList.get(0).get("DEVICE_ID");
				setHeader(createMultiFoundHeader());
				showContent(getListView());
				setFooter(createFoundFooter());
			}
			// Both device branches install the found footer, whose layout holds these two groups.
			// The lookups depend on that.
			View scanInProgress = footerContainer.findViewById(R.id.scan_in_progress_group);
			View scanComplete = footerContainer.findViewById(R.id.scan_complete_group);
			// Show scanning in progress indicator
			if (scanning) {
				scanComplete.setVisibility(View.INVISIBLE);
				scanInProgress.setVisibility(View.VISIBLE);
			} else {
				scanInProgress.setVisibility(View.INVISIBLE);
				scanComplete.setVisibility(View.VISIBLE);
			}
		}
	}


    /**
     * Task that looks up a discovered device in the devices table and queries its band color.
     *
     */
    class DeviceQueryTask extends AsyncTask<DiscoveredDevice, Integer, Map<String, ?>> {
        /**
         * Only the enclosing fragment creates tasks, in onDeviceUpdate.
         */
        private DeviceQueryTask() {}

        /**
         * Runs on the AsyncTask worker thread and uses only the first argument. It returns null
         * when detached, when the cursor is null or empty, and otherwise a filled map.
         */
        protected Map<String, ?> queryDevice(DiscoveredDevice... d) {
            Map<String, Object> deviceInfo = null;
            Activity activity = getActivity();
            if (activity == null) {
                Logger.warn(TAG, "Fragment detached before device query");
                return null;
            }
            ContentResolver cr = activity.getContentResolver();
            // Selects the single row whose _id equals the reported device id.
            Cursor devices = cr.query(DeviceTable.devicesUri,
                    new String[] { "_id", "name", "model" },
                    "_id = ?", new String[] {Long.toString(d[0].deviceId)}, null);

            if (devices == null) {
                Logger.warn(TAG, "Device query returned null cursor");
            } else if (!devices.moveToFirst() ) {
                Logger.warn(TAG, "Device query returned empty cursor");
                // The empty cursor is closed here, and the null-cursor branch has nothing to
                // close.
                devices.close();
            } else {
                // One count. The color read callbacks release it, or the null-device branch does
                // at once.
                final CountDownLatch latch = new CountDownLatch(1);
                deviceInfo = new HashMap<String, Object>();
                deviceInfo.put("DEVICE_ID", devices.getLong(0));
                String deviceName = devices.getString(1);
                // An empty stored name falls back to a string resource chosen from the model
                // column.
                if (TextUtils.isEmpty(deviceName))
                    deviceName = activity.getResources().getString(DeviceTable.modelNameResId(devices.getString(2)));
                deviceInfo.put("DEVICE_NAME", deviceName);
                // Color 0 is the starting value. The map goes to the color callback before the
                // wait, so whatever it holds when the wait ends is returned.
                deviceInfo.put("BAND_COLOR", 0);

                BandConnection fuelDevice = d[0].device;
                deviceInfo.put("DEVICE_OBJECT", fuelDevice);
                if (fuelDevice == null) {
                    Logger.error(TAG,"FuelDevice reference was null!");
                    latch.countDown();
                } else {
                    // Query the band color; the callbacks release the latch.
                    fuelDevice.readBandColor(
                            new BandColorCallback(this, deviceInfo, latch),
                            new DeviceErrorLatchCallback(this, latch),
                            handler);
                }
                // The await result is ignored. After two seconds, or on interrupt, the map is
                // returned anyway and the cursor closed.
                try {
                    // wait at most two seconds for the band color
                    latch.await(2000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Logger.warn(TAG,"FuelDevice query interrupted", e);
                }
                devices.close();
            }
            return deviceInfo;
        }

        /**
         * Runs on the main thread. The count drops for every result, including null. A detached
         * fragment never calls addDevice, so its views are not touched.
         */
        protected void handleDeviceResult(Map<String, ?> result) {
            super.onPostExecute(result);
            pendingLookups--;
            if(result != null && isAdded()) {
                addDevice(result);
            } else
                Logger.warn(TAG, "Null or empty device received");
        }

        /**
         * Keeps the background work in queryDevice.
         */
        @Override
        protected Map<String, ?> doInBackground(DiscoveredDevice... deviceIdentifiers) {
            return queryDevice(deviceIdentifiers);
        }


        /**
         * Sends the result to handleDeviceResult on the main thread.
         */
        @Override
        protected void onPostExecute(Map<String, ?> result) {
            handleDeviceResult(result);
        }

    }

}
