/*
 * Bridges the Qt-based app to Android services: lifecycle events, file import and sharing, audio
 * device lists, MIDI ports and in-app billing, with results sent to native code through native
 * methods. A static reference to the running activity lets the static entry points reach instance
 * state; it is set in onCreate and cleared in onDestroy. Native code calls appLoaded once it is
 * ready, and until then the lifecycle hooks skip native audio calls and billing notifications to
 * native code are skipped. A file from the launch intent or a later one is staged in mImportFile
 * and copied to the native import path when the app is loaded or resumes. Audio and MIDI device
 * callbacks rescan the full device list on each change rather than applying the change itself.
 */
package com.selmetra.cubasis3;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bugsnag.android.Bugsnag;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements both billing listeners itself, so purchase updates and acknowledgement results arrive
 * as methods on this activity.
 */
public class AndroidActivity extends org.qtproject.qt5.android.bindings.QtActivity
								implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener
{
	private static final String LOG_TAG = "CB3.Activity";

	/**
	 * Set by appLoaded and reset in onDestroy; gates calls that need the loaded native app, such
	 * as audio sleep and wakeup and shop notifications.
	 */
	private static boolean appIsLoaded = false;
	/**
	 * Static so the static entry points called from native code can reach the live activity; null
	 * before onCreate and after onDestroy, so getDeviceId_2, openWebsiteLE, openStorePageCubasis3
	 * and scanAudioDevices need it set.
	 */
	private static AndroidActivity thisActivity;

	/**
	 * Replaced in onCreate by the XAPK_PATH extra, which is null when the launch intent does not
	 * carry it.
	 */
	private static String obbFilename = "";
	/**
	 * Pending file to import, set from an incoming intent URI and cleared by importFile() once
	 * handled.
	 */
	private File mImportFile = null;

	/**
	 * Created at construction, but its handlers call the static scanAudioDevices, which reads
	 * thisActivity, so they can only run after onCreate has set it.
	 */
	private final AudioDeviceCallback audioDeviceCallback = createAudioDeviceCallback ();
	private final MidiDeviceCallback midiDeviceCallback = new MidiDeviceCallback();

	// Midi
	private MidiManager midiManager;
	/**
	 * Input ports of the opened MIDI devices; sendMidi writes each outgoing message to all of
	 * them.
	 */
	private List<MidiInputPort> midiInputPorts = new ArrayList<MidiInputPort>();
	/**
	 * Every device and port opened during a scan, so the next scan can close them before
	 * reopening.
	 */
	private List<Closeable> midiOpened = new ArrayList<Closeable>();

	// Shop
	private BillingClient billingClient;
	/**
	 * Details from the last successful product query; purchaseProduct searches this list, so a
	 * query must have completed first.
	 */
	private List<SkuDetails> products;
	/**
	 * True only after billing setup succeeded and until the service disconnects; the shop entry
	 * points start a connection and return early while it is false.
	 */
	private boolean shopInitialized = false;
	/**
	 * SKU of the billing flow in progress, used when the result is ITEM_ALREADY_OWNED; emptied
	 * after each purchase update.
	 */
	private String purchasingSku = "";

	/*****************************************************************************
	 * App Overrides
	 ****************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before the setup below, because the direct audio handler call further down reaches
		// the activity through this field.
		thisActivity = this;

		// Check for XAPK filename
		Intent intent = getIntent();
		obbFilename = intent.getStringExtra("XAPK_PATH");

		// Check for import file from Intent
		Uri intentUri = intent.getData();
		if (intentUri != null) {
			// Content URIs are copied to the cache right away, before the app is loaded;
			// importFile() later moves that copy into place.
			mImportFile = importFileOf(intentUri);
			// Clearing the data keeps a later getIntent() from handing back the same URI again.
			intent.setData(null);
		}

		Log.d(LOG_TAG, String.format("Activity: obb:'%s' uri:'%s'", obbFilename, intentUri));

		requestAppPermissions();

		AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
		// Calls the handler directly so the device lists reach native code once at startup; the
		// array argument is unused because the handler rescans all devices.
		audioDeviceCallback.onAudioDevicesAdded(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
		audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);

		midiManager = (MidiManager) getApplicationContext().getSystemService(MIDI_SERVICE);
		// A Handler built here binds to this thread's looper, so MIDI add and remove callbacks,
		// and the rescans they trigger, run on it.
		midiManager.registerDeviceCallback(midiDeviceCallback, new Handler());
		scanMidiDevices();

		// Connects billing without checking purchases; that check follows from appLoaded or
		// onResume through updatePendingPurchases.
		initShop(false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Before appLoaded the native side is not ready, so import, audio wakeup and the purchase
		// check wait; appLoaded then does the first import and purchase check itself.
		if (appIsLoaded) {
			importFile();
			AndroidActivity.audioWakeup();
			updatePendingPurchases();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (appIsLoaded) {
			AndroidActivity.audioSleep();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Runs on every stop, whether or not appIsLoaded is set.
		saveProject();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The native quit runs before the device callbacks are unregistered and the static state
		// is reset.
		quitApp();
		((AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE)).unregisterAudioDeviceCallback(audioDeviceCallback);
		midiManager.unregisterDeviceCallback(midiDeviceCallback);

		thisActivity = null;
		appIsLoaded = false;
	}

	/**
	 * Called from native code once the app is ready; enables the appIsLoaded paths, tags crash
	 * reports with the given ID, then runs the import and purchase check deferred from onCreate.
	 */
	public static void appLoaded(String reportId)
	{
		appIsLoaded = true;
		// Replaces the placeholder user set at application start with this ID; the email field is
		// left empty.
		Bugsnag.setUser(reportId, "", "User" + reportId);
		Log.d(LOG_TAG, "Crash Report ID: " + reportId);

		if (thisActivity != null) {
			thisActivity.importFile();
			thisActivity.updatePendingPurchases();
		}
		else {
			Log.e(LOG_TAG, "No Activity!");
		}
	}

	/*****************************************************************************
	 * UUID
	 ****************************************************************************/

	public static String getDeviceId_2()
	{
		// Stays empty when the ID is unavailable, equals the excluded value, or reading it throws.
		String deviceUUID = "";

		try {
			String android_id = Settings.Secure.getString(thisActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			// One specific ID value is treated like a missing one and leaves the result empty.
			if (android_id != null && !"9774d56d682e549c".equals(android_id)) {
				// nameUUIDFromBytes builds a name-based (version 3) UUID, so the same ANDROID_ID
				// always maps to the same UUID string.
				UUID uuid = UUID.nameUUIDFromBytes(android_id.getBytes(StandardCharsets.UTF_8));
				deviceUUID = uuid.toString();
				Log.d(LOG_TAG, String.format("Device UUID: %s (%s)", deviceUUID, android_id));
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}

		return deviceUUID;
	}

	/*****************************************************************************
	 * Permissions
	 ****************************************************************************/

	private void requestAppPermissions()
	{
		// Only permissions not yet granted are requested, together in one dialog; nothing is
		// requested when all three are held.
		final List<String> requestList = new ArrayList<>();

		if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestList.add(Manifest.permission.RECORD_AUDIO);
		}

		if (requestList.size() > 0) {
			ActivityCompat.requestPermissions(this, requestList.toArray(new String[requestList.size()]), 1);
		}
	}

	/*****************************************************************************
	 * Import/Export/Share
	 ****************************************************************************/

	static private native String getImportPath(String filename);
	/**
	 * Bodies live in native code; the lifecycle hooks above call saveProject, quitApp, audioSleep
	 * and audioWakeup.
	 */
	static private native void saveProject();
	static private native void quitApp();
	static private native void audioSleep();
	static private native void audioWakeup();
	static private native void setExclusiveCores(int[] cores);

	/**
	 * May return null when the launch intent had no XAPK_PATH extra.
	 */
	public static String getObbFilename()
	{
		return obbFilename;
	}

	/**
	 * Consumes mImportFile: resolves it canonically, refuses files inside the app's data
	 * directories, copies the rest to the native import path and clears the field whatever the
	 * outcome.
	 */
	private void importFile()
	{
		if (mImportFile != null) {
			File srcFile = null;
			try {
				// The canonical form resolves symlinks and .. segments, so the data-directory
				// check sees the real location.
				srcFile = mImportFile.getCanonicalFile();
			}
			catch (IOException e) {
				Log.e(LOG_TAG, "Import file cannot be resolved: " + e.getMessage());
			}

			if (srcFile != null && !isInAppDataDir(srcFile)) {
				final String filename = srcFile.getName();
				// Only the base name is passed, so native code chooses the destination folder.
				File dstFile = new File(getImportPath(filename));
				importFile(srcFile, dstFile);
			}
			else if (srcFile != null) {
				Log.e(LOG_TAG, "Import file is located in the app data folder: " + srcFile.getPath());
			}
			// Cleared even on failure, so a bad file is not retried on each resume.
			mImportFile = null;
		}
	}

	// A content link has no file path: its data is first copied to the app's external cache folder,
	// under the name its provider gives, and imported from there.
	private File importFileOf(Uri uri)
	{
		// file: and other non-content schemes use the URI path directly, with no copy.
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		// Fallback name, used when the provider gives no display name.
		String name = uri.getLastPathSegment();
		try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				name = cursor.getString(0);
			}
		}
		// new File(name).getName() keeps only the last part, so a display name such as a/b.wav is
		// written as b.wav in the cache folder.
		File file = new File(getExternalCacheDir(), new File(name).getName());
		// A read failure returns null, which leaves mImportFile null so nothing is imported.
		try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Import file cannot be read: " + e.getMessage());
			return null;
		}
		return file;
	}

	/**
	 * True when the path equals or lies under the app data directory or the device-protected
	 * storage parent; the separator suffix stops a sibling such as /x/app2 from matching /x/app.
	 */
	private boolean isInAppDataDir(File canonicalFile)
	{
		List<File> dataDirs = new ArrayList<>();
		dataDirs.add(new File(getApplicationInfo().dataDir));
		Context deviceContext = ContextCompat.createDeviceProtectedStorageContext(this);
		if (deviceContext != null) {
			dataDirs.add(deviceContext.getFilesDir().getParentFile());
		}

		final String path = canonicalFile.getPath();
		for (File dir : dataDirs) {
			try {
				final String dirPath = dir.getCanonicalPath();
				if (path.equals(dirPath) || path.startsWith(dirPath + File.separator)) {
					return true;
				}
			}
			catch (IOException e) {
				// A directory that cannot be resolved counts as a match, so the import is refused.
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies src to dst in 1 KiB chunks, then deletes the source; any exception skips the delete
	 * and is only logged.
	 */
	private void importFile(File srcFile, File dstFile)
	{
		try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(dstFile)) {

			// Copy data
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}

			// Closed before the delete so the source is no longer held open when it is removed.
			in.close();
			out.close();

			// Deleting turns the copy into a move; the cache copy made by importFileOf is removed
			// this way too.
			srcFile.delete();
		}
		catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	@Override
	protected void onNewIntent(Intent newIntent)
	{
		super.onNewIntent(newIntent);

		// Only stages the file; the import runs in onResume, which follows a new intent, once the
		// app is loaded.
		Uri intentUri = newIntent.getData();
		if (intentUri != null) {
			mImportFile = importFileOf(intentUri);
		}
	}

	/**
	 * Opens the edition comparison page in whatever app handles ACTION_VIEW for web links.
	 */
	public static void openWebsiteLE()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/compare-editions"));

		thisActivity.startActivity(intent);
	}

	public static void openStorePageCubasis3()
	{
		// Tries the store app's market: scheme first and falls back to the web listing when no
		// activity handles it.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selmetra.cubasis3"));
			thisActivity.startActivity(intent);
		} catch(ActivityNotFoundException exception) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.selmetra.cubasis3"));
			thisActivity.startActivity(intent);
		}
	}

	/**
	 * Returns null when the URL has no recognised extension or the extension has no known type.
	 */
	private static String getMimeType(String url)
	{
		String type = null;
		final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * Returns true only once the chooser has been started; false when the file is missing, there
	 * is no activity, or building the content URI throws.
	 */
	public static boolean openSharePopup(String filePath, String mimeType)
	{
		boolean success = false;

		File file = new File(filePath);
		if (file.exists() && thisActivity != null) {
			String filename = file.getName();
			try {
				// Strips the extension for the message text; with no dot, lastIndexOf gives -1,
				// substring throws, and the full name is kept.
				filename = filename.substring(0, filename.lastIndexOf("."));
			} catch (IndexOutOfBoundsException e) {}

			Log.d(LOG_TAG, String.format("openSharePopup(%s, %s)", filePath, mimeType));
			try {
				// Share the file through the FileProvider as a content:// URI
				Uri contentUri = FileProvider.getUriForFile(thisActivity, thisActivity.getApplicationContext().getPackageName() + ".provider", file);

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType(mimeType);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
				sendIntent.putExtra(Intent.EXTRA_TEXT, filename);
				sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				// Lets the receiving app read the content URI without any storage permission of
				// its own.
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				thisActivity.startActivity(Intent.createChooser(sendIntent, "Share via"));
				success = true;
			}
			catch (Exception e) {
				Log.e(LOG_TAG, String.format("openSharePopup(%s, %s): FAILED", filePath, mimeType), e);
			}
		}

		return success;
	}

	/*****************************************************************************
	 * Audio
	 ****************************************************************************/

	private AudioDeviceCallback createAudioDeviceCallback ()
	{
		// Both add and remove trigger a full rescan; the device arrays passed in are ignored.
		return new AudioDeviceCallback() {
			private void audioDevicesChanged()
			{
				scanAudioDevices();
			}

			@Override
			public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices)
			{
				audioDevicesChanged();
			}

			@Override
			public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices)
			{
				audioDevicesChanged();
			}
		};
	}

	/**
	 * Each takes parallel arrays: entry i of ids, types and names describes one device.
	 */
	static private native void updateOutputHardwareConnected(int[] ids, int[] types, String[] names, boolean multiClient);
	static private native void updateInputHardwareConnected(int[] ids, int[] types, String[] names);

	/**
	 * Lists all audio devices, keeps the supported types, gives each a numbered name and a type
	 * code, and sends outputs and then inputs to native code.
	 */
	static private void scanAudioDevices()
	{
		AudioManager audioManager = (AudioManager) thisActivity.getApplicationContext().getSystemService(AUDIO_SERVICE);
		AudioDeviceInfo[] audioDeviceList = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);

		Map<Integer, Integer> inputTypeMap = new HashMap<>();
		Map<Integer, Integer> outputTypeMap = new HashMap<>();

		List<Integer> inputIdList = new ArrayList<>();
		List<Integer> inputTypeList = new ArrayList<>();
		List<String> inputNameList = new ArrayList<>();
		List<Integer> outputIdList = new ArrayList<>();
		List<Integer> outputTypeList = new ArrayList<>();
		List<String> outputNameList = new ArrayList<>();

		// Check whether any device besides the built-in, telephony and FM ones is present
		boolean hasUSB = false;
		// hasUSB becomes true if any device, input or output, has a type outside this list; it is
		// passed to native code as multiClient.
		for (AudioDeviceInfo device : audioDeviceList) {
			int type = device.getType();
			if (!hasUSB && (type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
							&& type != AudioDeviceInfo.TYPE_BUILTIN_MIC
							&& type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
							&& type != AudioDeviceInfo.TYPE_TELEPHONY
							&& type != AudioDeviceInfo.TYPE_FM
							&& type != AudioDeviceInfo.TYPE_FM_TUNER))
			{
				hasUSB = true;
			}
		}

		for (AudioDeviceInfo device : audioDeviceList) {
			String deviceName = null;
			int type = device.getType();
			// Type codes sent to native code: 0 for built-in devices, 1 wired headset, 2 USB
			// headset, 3 analog line, 4 digital line, 5 USB device.
			int playType = 0;

			if (device.isSource()) {
				if (type == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
					deviceName = "Built-in Microphone";
				}
				else if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
					deviceName = "Headset";
					playType = 1;
				}
				else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
					// USB devices use the product name they report instead of a fixed label.
					deviceName = device.getProductName().toString();
					playType = 5;
				}
				else if (type == AudioDeviceInfo.TYPE_USB_HEADSET) {
					deviceName = "USB Headset";
					playType = 2;
				}
				else if (type == AudioDeviceInfo.TYPE_LINE_ANALOG) {
					deviceName = "Analog-In";
					playType = 3;
				}
				else if (type == AudioDeviceInfo.TYPE_LINE_DIGITAL) {
					deviceName = "Digital-In";
					playType = 4;
				}

				// Types not listed above leave deviceName null and are skipped.
				if (deviceName != null) {
					// Numbering is per Android type, so the first built-in mic becomes "Built-in
					// Microphone 1" and a second USB device of the same type gets suffix 2.
					int count = inputTypeMap.getOrDefault(type, 0);
					inputTypeMap.put(type, ++count);

					int id = device.getId();
					deviceName = String.format("%s %d", deviceName, count);

					inputIdList.add(id);
					inputTypeList.add(playType);
					inputNameList.add(deviceName);
				}
			}
			else {
				if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
					deviceName = "Built-in Earpiece";
				}
				else if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
					deviceName = "Built-in Speaker";
				}
				else if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
					deviceName = "Headset";
					playType = 1;
				}
				else if (type == AudioDeviceInfo.TYPE_LINE_ANALOG) {
					deviceName = "Analog-Out";
					playType = 3;
				}
				else if (type == AudioDeviceInfo.TYPE_LINE_DIGITAL) {
					deviceName = "Digital-Out";
					playType = 4;
				}
				else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
					deviceName = device.getProductName().toString();
					playType = 5;
				}
				else if (type == AudioDeviceInfo.TYPE_USB_HEADSET) {
					deviceName = "USB Headset";
					playType = 2;
				}

				if (deviceName != null) {
					int count = outputTypeMap.getOrDefault(type, 0);
					outputTypeMap.put(type, ++count);

					int id = device.getId();
					deviceName = String.format("%s %d", deviceName, count);

					outputIdList.add(id);
					outputTypeList.add(playType);
					outputNameList.add(deviceName);
				}
			}
		}

		// Output
		int[] idList = new int[outputIdList.size()];
		// Unboxes the lists into int arrays for the native call; the same steps repeat for inputs
		// below.
		int counter = 0;
		for (int id: outputIdList) {
			idList[counter++] = id;
		}

		int[] typeList = new int[outputTypeList.size()];
		counter = 0;
		for (int type: outputTypeList) {
			typeList[counter++] = type;
		}

		updateOutputHardwareConnected(idList, typeList, outputNameList.toArray(new String[outputNameList.size()]), hasUSB);

		// Input
		idList = new int[inputIdList.size()];
		counter = 0;
		for (int id: inputIdList) {
			idList[counter++] = id;
		}

		typeList = new int[inputTypeList.size()];
		counter = 0;
		for (int type: inputTypeList) {
			typeList[counter++] = type;
		}

		updateInputHardwareConnected(idList, typeList, inputNameList.toArray(new String[inputNameList.size()]));
	}

	private static int[] getExclusiveCores()
	{
		// Stays empty when the platform call throws on devices without exclusive-core support.
		int[] cores = new int[0];
		try {
			// Throws if exclusive cores are not supported on this device
			cores = android.os.Process.getExclusiveCores();
			Log.w("Activity", "getExclusiveCores() is supported and obtained: n=" + cores.length);
		} catch (RuntimeException e) {
			Log.w("Activity", "getExclusiveCores() is not supported on this device.");
		}
		return cores;
	}

	/*****************************************************************************
	 * MIDI
	 ****************************************************************************/

	private void scanMidiDevices()
	{
		// Closes every device and port from the previous scan before reopening, since any add or
		// remove triggers a full rescan; close errors are only printed.
		for (Closeable opened : midiOpened) {
			try {
				opened.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		midiOpened.clear();
		midiInputPorts.clear();

		// Devices without a name, or with no ports at all, are skipped.
		for (final MidiDeviceInfo deviceInfo: midiManager.getDevices()) {
			int numInPorts = deviceInfo.getInputPortCount();
			int numOutPorts = deviceInfo.getOutputPortCount();
			String name = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);

			if (name == null) {
				continue;
			}
			if (numInPorts > 0 || numOutPorts > 0) {
				// Opening is asynchronous, so the port lists fill in only when this listener runs.
				midiManager.openDevice(deviceInfo, new MidiManager.OnDeviceOpenedListener() {
					@Override
					public void onDeviceOpened(MidiDevice device)
					{
						if (device == null) {
							return;
						}
						// Recorded so the next scan closes it.
						midiOpened.add(device);

						// Open the device's input ports so we can send MIDI data to it.
						if (numInPorts > 0) {
							for (int i = 0; i < numInPorts; i++) {
								MidiInputPort port = device.openInputPort(i);
								if (port == null) {
									continue;
								}
								midiOpened.add(port);
								midiInputPorts.add(port);
							}
						}

						// Connect a receiver to each of the device's output ports so we can
						// receive the data the device is sending us.
						if (numOutPorts > 0) {
							for (int i = 0; i < numOutPorts; i++) {
								MidiOutputPort port = device.openOutputPort(i);
								if (port == null) {
									continue;
								}
								midiOpened.add(port);
								// Each output port gets its own receiver, which forwards its bytes
								// to native code.
								port.connect(new MidiInput());
							}
						}
					}
				}, null);
			}
		}
	}

	/**
	 * An inner class, not static, because receiveMidi is an instance native method of the
	 * activity.
	 */
	class MidiInput extends MidiReceiver
	{
		@Override
		public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException
		{
			// The timestamp is dropped; only the bytes from offset for count bytes are passed on.
			receiveMidi(msg, offset, count);
		}
	}

	private native void receiveMidi(byte[] msg, int offset, int count);

	// From Qt
	void sendMidi(byte[] msg, int count, long pos)
	{
		// Writes the first count bytes of msg to every open input port; with pos above zero the
		// send is scheduled at nanoTime plus 1000*pos ns, so pos 500 delays it by 500000 ns,
		// otherwise it is sent at once.
		for (MidiInputPort port : midiInputPorts) {
			if (pos > 0) {
				long nanos = System.nanoTime() + 1000 * pos;
				try {
					port.send(msg, 0, count, nanos);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				try {
					port.send(msg, 0, count);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Any MIDI device added or removed rebuilds all connections.
	 */
	private class MidiDeviceCallback extends MidiManager.DeviceCallback
	{
		@Override
		public void onDeviceAdded(MidiDeviceInfo deviceInfo)
		{
			scanMidiDevices();
		}

		@Override
		public void onDeviceRemoved(MidiDeviceInfo deviceInfo)
		{
			scanMidiDevices();
		}
	}

	/*****************************************************************************
	 * Shop
	 ****************************************************************************/

	native private void shopReceivedPrices(List<String> skus, List<String> prices);
	native private void shopPurchasedProducts(List<String> skus, boolean inQuery);
	native private void shopPurchasePending(List<String> skus);
	native private void shopPurchaseErrorOccurred();
	native private void shopAcknowledgeErrorOccurred(String error);

	/**
	 * Builds a client and starts connecting while not initialized; a successful setup with
	 * updatePurchases true then runs updatePendingPurchases, and a failed one leaves
	 * shopInitialized false so the next shop call tries again.
	 */
	private void initShop(boolean updatePurchases)
	{
		if (!shopInitialized) {
			BillingClientStateListener listener = new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult)
				{
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
					{
						shopInitialized = true;
						if (updatePurchases) {
							updatePendingPurchases();
						}
					}
				}

				@Override
				public void onBillingServiceDisconnected()
				{
					shopInitialized = false;
				}
			};

			// Purchase updates go to this activity's onPurchasesUpdated; enablePendingPurchases
			// allows purchases in the PENDING state.
			billingClient = BillingClient.newBuilder(this)
											.enablePendingPurchases()
											.setListener(this)
											.build();

			billingClient.startConnection(listener);
		}
	}

	// From Qt
	void queryShopProducts(String[] productList)
	{
		// While not connected, the request is dropped and a connection started; the caller has to
		// ask again.
		if (!shopInitialized) {
			initShop(false);
			return;
		}

		List<String> skuList = Arrays.asList(productList);

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

		billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener()
				{
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
					{
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
							// Cached for purchaseProduct.
							products = skuDetailsList;

							List<String> skus = new ArrayList<>();
							List<String> prices = new ArrayList<>();

							for (SkuDetails skuDetails : skuDetailsList) {
								skus.add(skuDetails.getSku());
								// getPrice gives the formatted price text; skus and prices stay
								// parallel lists.
								prices.add(skuDetails.getPrice());
							}

							// Send result to the Qt app
							shopReceivedPrices(skus, prices);
						}
					}
				}
		);
	}

	// From Qt
	// Check if we own purchased products
	void restoreShopPurchases()
	{
		if (!shopInitialized) {
			initShop(false);
			return;
		}

		List<String> skus;
		// Reads the INAPP purchases synchronously and reports each one, whatever its purchase
		// state, with inQuery true.
		Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		List<Purchase> purchasesList = queryPurchases.getPurchasesList();

		skus = new ArrayList<>();

		for (Purchase purchase : purchasesList) {
			skus.add(purchase.getSku());
		}

		// Send result to the Qt app
		shopPurchasedProducts(skus, true);
	}

	// From Qt
	void purchaseProduct(String sku)
	{
		if (!shopInitialized) {
			initShop(false);
			return;
		}

		// A SKU not among the last queried products does nothing.
		for (SkuDetails product : products) {
			if (product.getSku().equals(sku)) {
				// Remember this SKU for onPurchasesUpdated()
				purchasingSku = sku;

				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(product)
						.build();

				billingClient.launchBillingFlow(this, billingFlowParams);
				break;
			}
		}
	}

	/**
	 * Acknowledges purchases that are PURCHASED but not yet acknowledged; called on load and
	 * resume, and after setup when the connection was started from here.
	 */
	void updatePendingPurchases()
	{
		if (!shopInitialized) {
			initShop(true);
			return;
		}

		// Acknowledge purchases that are paid but not acknowledged yet
		Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		int result = queryPurchases.getResponseCode();
		List<Purchase> purchases = queryPurchases.getPurchasesList();

		if (result == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					acknowledgePurchase(purchase);
				}
			}
		}
	}

	/**
	 * Already acknowledged purchases are skipped; otherwise the SKU is reported to native code, if
	 * loaded, before the acknowledgement is sent, and its result arrives in
	 * onAcknowledgePurchaseResponse.
	 */
	void acknowledgePurchase(Purchase purchase)
	{
		if (!purchase.isAcknowledged()) {
			if (appIsLoaded) {
				shopPurchasedProducts(Arrays.asList(purchase.getSku()), false);
			}

			// Acknowledge purchase on Google
			AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();
			billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);

			Log.w(LOG_TAG, "Shop.acknowledgePurchase");
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		// On success, PURCHASED items are acknowledged, PENDING ones reported as pending, and any
		// other state reported as an error.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					acknowledgePurchase(purchase);
				}
				else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
					if (appIsLoaded) {
						shopPurchasePending(Arrays.asList(purchase.getSku()));
					}
				}
				else {
					// Unspecified purchase state
					if (appIsLoaded) {
						shopPurchaseErrorOccurred();
					}
				}
			}
		}
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && !purchasingSku.isEmpty()) {
			if (appIsLoaded) {
				shopPurchasedProducts(Arrays.asList(purchasingSku), false);
			}
		}
		else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
			if (appIsLoaded) {
				shopPurchaseErrorOccurred();
			}
		}

		purchasingSku = ""; // Reset remembered SKU, valid for one specific payment only
	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult)
	{
		// Only failures are handled; the debug message is logged and, once the app is loaded,
		// passed to native code.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			String error = billingResult.getDebugMessage();
			Log.e(LOG_TAG, "Shop Purchase Error: " + error);
			if (appIsLoaded) {
				shopAcknowledgeErrorOccurred(error);
			}
		}
	}

	/*****************************************************************************/
}
