/*
 * Hosts the app's three tabbed pages (brief, detailed and log) in a ViewPager, binds to
 * CardReaderService and passes NFC tags and USB devices that arrive in intents on to NfcManager
 * and UsbControllerProvider. Code on other threads writes text, card info and progress dialogs to
 * the screen through the public methods, which post work with runOnUiThread; the two progress
 * methods block their caller for up to one second. onCreate records launch statistics in a private
 * preferences file and then sets up GCM, analytics, the tabs and the license check. onStart binds
 * the service, onResume and onPause switch NFC foreground dispatch and keep-screen-on on and off
 * together, and onDestroy releases the service binding and the receiver. The static instance field
 * gives other classes the most recently created activity.
 */
package sasc.android.smartcard;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import sasc.android.nfc.NfcManager;
import sasc.android.smartcard.activities.AboutActivity;
import sasc.android.smartcard.activities.DiagnosticsActivity;
import sasc.android.smartcard.activities.HelpActivity;
import sasc.android.smartcard.activities.HistoryActivity;
import sasc.android.smartcard.activities.ReadersListActivity;
import sasc.android.smartcard.activities.SettingsActivity;
import sasc.android.usb.UsbControllerProvider;
import sasc.android.util.AndroidUtils;
import sasc.android.util.PermissionChecker;

public class MainActivity extends SherlockFragmentActivity {

    /**
     * Assigned as the first step of onCreate. It is volatile so that worker threads calling
     * getInstance see the newest activity.
     */
    public static volatile MainActivity instance;

    // Salt for the license obfuscator (placeholder values)
    private final static byte[] salt = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

        ProgressDialog progressDialog = null;
        ViewPager viewPager;
		
	/**
	 * Built in onCreate and added as tabs in this order, so brief is page 0, detailed is page 1
	 * and log is page 2.
	 */
	BriefFragment briefFragment;
	StatusFragment detailedFragment;
	BufferedTextFragment logFragment;

        private com.google.android.a.a.m licenseResultListener;
        private com.google.android.a.a.i licenseChecker;
        private Handler handler;
	
	private TabPagerAdapter tabsAdapter;

        /**
         * Stays null until onCreateOptionsMenu has run.
         */
        ShareActionProvider shareActionProvider;

        /**
         * Can be null, so every stopScanning call in this class checks it first.
         */
        volatile CardReaderService cardReaderService;

        private Toast backToast;

        /**
         * Starts true, so isExitRequested reports true before onCreate. onCreate clears it, and
         * only a confirmed double back press sets it again.
         */
        private final AtomicBoolean exitRequested = new AtomicBoolean(true);
        /**
         * onDestroy calls unbindService only while this is true and then resets it to false.
         */
        final AtomicBoolean serviceBound = new AtomicBoolean(false);

        Queue messageQueue = new LinkedBlockingQueue();
        /**
         * Handed to the log fragment's constructor in onCreate.
         */
        Queue pendingQueue = new LinkedBlockingQueue();

        /**
         * Both are taken when the object is constructed, before onCreate. The nano value is
         * monotonic and suited to measuring elapsed time; the millis value is wall-clock time.
         */
        long startNanoTime = System.nanoTime();
        long startTimeMillis = System.currentTimeMillis();
        /**
         * Both are null until onCreate. defaultPrefs holds the user settings with their XML
         * defaults, and appPrefs holds the launch bookkeeping and the clean-shutdown flag.
         */
        SharedPreferences defaultPrefs;
        SharedPreferences appPrefs;

        /**
         * onStop interrupts and joins this thread, then drops the reference.
         */
        Thread backgroundThread;

        /**
         * Because it starts at 0, the first back press always lands in the "press again" branch.
         */
        private long lastBackPressTime = 0;

        /**
         * The same object has to be passed to bindService in onStart and to unbindService in
         * onDestroy.
         */
        private ServiceConnection serviceConnection = new ServiceConnectionHandler(this);
        /**
         * Registered in onCreate and unregistered in onDestroy.
         */
        private final BroadcastReceiver gcmReceiver = new GcmMessageReceiver(this);

        /**
         * Static, so the count carries across activity instances. Each logged lifecycle step takes
         * the next number, which shows the order of events in the log.
         */
        static final AtomicInteger eventCounter = new AtomicInteger(0);

        /**
         * @return Current MainActivity instance
         */
        public static MainActivity getInstance(){
            return instance;
        }

        /**
         * The text travels as EXTRA_TEXT with MIME type text/plain; no target app is chosen here.
         */
        static Intent createShareIntent(String text) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return intent;
        }

        /**
         * Logs the available hardware features and warns when none of NFC, USB host or Bluetooth can be used.
         */
        static void checkHardwareSupport(MainActivity activity, CardReaderService service) {
            // Each transport counts only if the system feature flag and the runtime controller
            // check both pass. For example, a device that declares NFC but whose NfcManager
            // reports no adapter gets nfcAvailable false. The message appears only when all three
            // are false.
            PackageManager packageManager = activity.getApplicationContext().getPackageManager();
            boolean hasNfc = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC);
            boolean hasUsbHost = packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
            boolean hasBluetooth = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
            DebugLog.logDebug("hasNfc:" + hasNfc + " hasUsbHost:" + hasUsbHost + " hasBluetooth:" + hasBluetooth);
            // The service gets this activity before its USB and Bluetooth controllers are queried
            // below.
            service.setActivity(activity);
            boolean nfcAvailable = NfcManager.getInstance().isAdapterAvailable() && hasNfc;
            boolean usbHostAvailable = service.getUsbController().isAvailable() && hasUsbHost;
            boolean bluetoothAvailable = service.getBluetoothController().isSupported() && hasBluetooth;
            if (!nfcAvailable && !usbHostAvailable && !bluetoothAvailable) {
                AndroidUtils.showMessage(activity,
                        "Neither NFC, Bluetooth nor USB host mode is available on this device.\nThis application requires at least 1 of these features.");
            }
        }

        /**
         * Called once the service is bound.
         */
        final void onServiceBound(CardReaderService service) {
            checkHardwareSupport(this, service);
        }

        /**
         * Returns at once. The newline is appended here and the text is added to the log on the UI
         * thread later, so this can be called from any thread.
         */
        public final void printLine(CharSequence chars) {
            String text = chars + "\n";
            runOnUiThread(new AppendLogRunnable(this, text));
        }

        /**
         * Posts the three texts to the UI thread and does not wait for them to be shown.
         */
        public final void showCardInfo(CharSequence atr, CharSequence emv, CharSequence other) {
            runOnUiThread(new ShowCardInfoRunnable(this, atr, emv, other));
        }

        /**
         * Blocks the caller until the UI runnable counts the latch down, or for 1000 ms at most.
         * If the UI thread is busy longer than that, the method returns anyway. When called on the
         * UI thread, runOnUiThread runs the runnable at once instead of posting it.
         */
        public final void showProgressDialog(String title, String message, final DialogInterface.OnCancelListener cancelListener) {
            final CountDownLatch latch = new CountDownLatch(1);
            runOnUiThread(new ShowProgressRunnable(this, cancelListener,
                    title, message, latch));
            try {
                latch.await(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the caller's thread can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }

        public final void printSpannedLine(CharSequence chars) {
            // TextUtils.concat keeps any styling spans in chars, which plain string concatenation
            // as in printLine would drop.
            CharSequence text = TextUtils.concat(chars, "\n");
            runOnUiThread(new AppendOutputRunnable(this, text));
        }

        public final boolean isExitRequested() {
            return this.exitRequested.get();
            }

        public final void clearDetailedView() {
            runOnUiThread(new ClearOutputRunnable(this));
        }

        /**
         * Reads the fragment on the calling thread without posting. logFragment is null before
         * onCreate, so calling this earlier throws.
         */
        public final String getLogText() {
            return this.logFragment.getText();
        }

        /**
         * The brief tab is the first page added in onCreate.
         */
        public final void showBriefPage() {
            runOnUiThread(new ShowFirstPageRunnable(this));
        }

        /**
         * The log tab is the third page added in onCreate.
         */
        public final void showLogPage() {
            runOnUiThread(new ShowThirdPageRunnable(this));
        }

        public final void updateShareIntent() {
            runOnUiThread(new ShareIntentUpdater(this));
        }

        /**
         * Waits for the UI runnable in the same way as showProgressDialog, for at most 1000 ms.
         */
        public final void dismissProgressDialog() {
            CountDownLatch latch = new CountDownLatch(1);
            runOnUiThread(new DismissProgressRunnable(this, latch));
            try {
                latch.await(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Requests a 32-bit RGBA surface; onCreate sets the same format after setContentView.
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	public void onBackPressed() {
		// Two presses within 3000 ms exit. For example, a press at t=10000 shows the toast and
		// stores 10000. A press at 12000 tests 10000 < 9000, which is false, so the app exits. A
		// press at 14000 instead tests 10000 < 11000, which is true, so the toast shows again.
		if (lastBackPressTime < System.currentTimeMillis() - 3000) {
			backToast = Toast.makeText(this, getString(R.string.back_once_more_to_exit),
					Toast.LENGTH_LONG);
			backToast.show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			// Hides the "press again" toast so it does not linger after the activity closes.
			if (backToast != null) {
				backToast.cancel();
			}
			// onCreate writes false to this flag on every launch, so the flag is true at the next
			// start only if the app left through this path. commit writes synchronously, so the
			// flag is stored before the activity finishes.
			SharedPreferences.Editor editor = appPrefs.edit();
			editor.putBoolean("sasc.android.smartcard.APP_CLEANLY_SHUTDOWN", true);
			editor.commit();
			super.onBackPressed();
            // Set after super.onBackPressed so that worker threads polling isExitRequested stop as
            // the activity finishes.
            exitRequested.set(true);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			DebugLog.logDebug("Landscape");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			DebugLog.logDebug("Portrait");
		}
		DebugLog.logVerbose("onConfigurationChanged() end " + eventCounter.incrementAndGet());
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Published before super.onCreate so that other threads see the instance and the cleared
        // exit flag as early as possible.
        instance = this;
        exitRequested.set(false);
		super.onCreate(savedInstanceState);
		DebugLog.logDebug("onCreate() start " + eventCounter.incrementAndGet());

		// Tests the manifest's debuggable bit. The result decides whether logDeviceDiagnostics
		// runs near the end of onCreate.
		boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		DebugLog.logDebug("isDebuggable: " + isDebuggable);
		DebugLog.logDebug("isDebuggable2: " + AndroidUtils.isDebugSigned(this));
		
		// These defaults remain if the package lookup fails. The -1 values make the "> 0" checks
		// below skip writing the install and update times.
		String currentAppVersion = "";
		long firstInstallTime = -1, lastUpdateTime = -1;
		try {
			PackageInfo pInfo;
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			currentAppVersion = pInfo.versionName;
			firstInstallTime = pInfo.firstInstallTime;
			lastUpdateTime = pInfo.lastUpdateTime;
			DebugLog.logDebug("firstInstallTime: " + new Date(firstInstallTime));
			DebugLog.logDebug("lastUpdateTime: " + new Date(lastUpdateTime));
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.logVerbose("Getting PackageInfo threw Exception: \n" + AndroidUtils.stackTraceToString(e));
		}
		
		// Set default values from XML preference file
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        
		// Get preferences
		defaultPrefs= PreferenceManager.getDefaultSharedPreferences(this);
		// A private preferences file, separate from the default settings file, holding the launch
		// bookkeeping keys used below.
		appPrefs = getSharedPreferences("sasc.android.smartcard.APP_SPECIFIC_PREFS", Context.MODE_PRIVATE);
		
		/**
		 * Check last app version
		 */
		String oldVersion = appPrefs.getString("sasc.android.smartcard.APP_VERSION_LAST_LAUNCH", currentAppVersion);


		// registerReceiver returns the last sticky broadcast that matches the filter, if any; it
		// is only logged.
		final Intent stickyIntent = this.registerReceiver(gcmReceiver, new IntentFilter("sasc.android.smartcard.DISPLAY_GCM_MESSAGE"));
		if (stickyIntent!=null){
			DebugLog.logDebug("stickyIntent: " + stickyIntent);
		}

        //Google Cloud Messaging (GCM) registration
        try {
            // Make sure the device has the proper dependencies.
            int sdkInt = Build.VERSION.SDK_INT;
            // FROYO is API level 8. Throwing here, like the missing-package case below, skips the
            // rest of GCM setup; the outer catch logs it and startup continues.
            if (sdkInt < Build.VERSION_CODES.FROYO) {
                throw new UnsupportedOperationException("Device must be at least API Level " + Build.VERSION_CODES.FROYO + " (instead of " + sdkInt + ")");
            }
            final PackageManager packageManager = getPackageManager();
            try {
                packageManager.getPackageInfo("com.google.android.gsf", 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
            }

            com.google.android.gcm.GCMRegistrar.checkDevice(this);
            final String regId = com.google.android.gcm.GCMRegistrar.getRegistrationId(this);
            // Registers again when no ID is stored or the app version changed since the last
            // launch; otherwise it reuses the stored ID.
            if (regId.equals("")  || !oldVersion.equals(currentAppVersion) ) {
                // Automatically registers application on startup.
                com.google.android.gcm.GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                DebugLog.logDebug("onCreate(): attempting to register with GCM");
            } else {
                // Device is already registered on GCM.
                DebugLog.logDebug("onCreate(): Found existing GCM registrationId: " + regId);
                try {
                    // Attaches the ID to ACRA crash reports. Any exception is ignored so that
                    // reporting cannot stop startup.
                    org.acra.ACRA.getErrorReporter().putCustomData("gcm_registration_id", "" + regId);
                } catch (Exception e) { }
            }
        } catch (Exception e) {
            DebugLog.logError("Registering to GCM threw an Exception:\n" + AndroidUtils.stackTraceToString(e));
        }

        // A null bundle means a fresh start; a non-null bundle means the activity was recreated
        // from saved state.
        boolean newInstance = savedInstanceState == null ? true : false;
		if (newInstance) {
			DebugLog.logVerbose("MainActivity: new instance created " + eventCounter.incrementAndGet());
		} else {
			DebugLog.logVerbose("MainActivity: restored instance " + eventCounter.incrementAndGet());
		}
		
		/**
		 * Get the previous shutdown state, the number of launches and install time
		 */
		boolean cleanShutdown = appPrefs.getBoolean("sasc.android.smartcard.APP_CLEANLY_SHUTDOWN", true);
		DebugLog.logDebug("last shutdown was clean: " + cleanShutdown);

		int numLaunch = appPrefs.getInt("sasc.android.smartcard.NUM_LAUNCH", 0);
		DebugLog.logDebug("num previous app launch: " + numLaunch);
		
		long nowMillis = System.currentTimeMillis();
		// The default is the current time, so the equality test below holds only when no
		// first-launch time was stored yet. That way the value is written once and kept
		// afterwards.
		long firstLaunchEpoch = appPrefs
				.getLong("sasc.android.smartcard.FIRST_LAUNCH_EPOCH", nowMillis);
		DebugLog.logDebug("first launch: " + new Date(firstLaunchEpoch));
		
		/**
		 * Set the previous shutdown state, the number of launches and install time
		 */
		SharedPreferences.Editor editor = appPrefs.edit();
		// Set will clean shutdown to false so we can detect unclean shutdown
		editor.putBoolean("sasc.android.smartcard.APP_CLEANLY_SHUTDOWN", false);
		
		// The pre-increment stores the count including this launch. With 4 stored, this writes 5,
		// and the ACRA value reported below is also 5, although the log line above said 4.
		editor.putInt("sasc.android.smartcard.NUM_LAUNCH", ++numLaunch);
		if (firstLaunchEpoch == nowMillis) {
			editor.putLong("sasc.android.smartcard.FIRST_LAUNCH_EPOCH", nowMillis);
		}

		if (firstInstallTime > 0) {
			editor.putLong("sasc.android.smartcard.FIRST_INSTALL_EPOCH", firstInstallTime);
		}
		if (lastUpdateTime > 0) {
			editor.putLong("sasc.android.smartcard.LAST_UPDATE_EPOCH", lastUpdateTime);
		}
		
		editor.putString("sasc.android.smartcard.APP_VERSION_LAST_LAUNCH", currentAppVersion);
		
		// All the launch bookkeeping is written in a single synchronous commit.
		editor.commit();
        try {
            org.acra.ACRA.getErrorReporter().putCustomData("appCleanShutdownLast", "" + cleanShutdown);
            org.acra.ACRA.getErrorReporter().putCustomData("numPreviousAppLaunch", "" + numLaunch);
            org.acra.ACRA.getErrorReporter().putCustomData("firstLaunchDate", (new Date(firstLaunchEpoch)).toString());

            // oldVersion is the version read before this launch overwrote the stored one, so it
            // names the previous launch's version.
            org.acra.ACRA.getErrorReporter().putCustomData("appVersionNameLastLaunch", oldVersion);
            org.acra.ACRA.getErrorReporter().putCustomData("newInstance", "" + newInstance);
        } catch (Exception e) { }

		// The layout has to be set before findViewById can return the pager.
		setContentView(R.layout.main);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// A limit of 3 keeps pages up to three positions away alive, which covers all three tabs,
		// so no fragment is destroyed when the user swipes.
		viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(0);
        DebugLog.logDebug("viewPager.isFocusable(): " + viewPager.isFocusable());        
        DebugLog.logDebug("viewPager.isFocusableInTouchMode(): " + viewPager.isFocusableInTouchMode());
        DebugLog.logDebug("viewPager.isInTouchMode(): " + viewPager.isInTouchMode());
        
		final ActionBar actionBar = getSupportActionBar();
		// Specify that tabs should be displayed in the action bar.
		actionBar.setHomeButtonEnabled(false);
		// Tab navigation has to be set on the action bar before tabs are added to it.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		briefFragment = new BriefFragment();
		detailedFragment = new StatusFragment();
		// The log fragment shares pendingQueue with this activity.
		logFragment = new BufferedTextFragment(pendingQueue);
		
		tabsAdapter = new TabPagerAdapter(this, viewPager);
		tabsAdapter.addTab(actionBar.newTab().setText(this.getString(R.string.brief_tab_title)), briefFragment);
		tabsAdapter.addTab(actionBar.newTab().setText(this.getString(R.string.detailed_tab_title)), detailedFragment);
		tabsAdapter.addTab(actionBar.newTab().setText(this.getString(R.string.log_tab_title)), logFragment);
		
		// A launch URI that has utm_source sets the analytics campaign from its path. Otherwise a
		// referrer query parameter is passed on as the referrer. A URI with neither parameter is
		// ignored.
		Uri uri = this.getIntent().getData();
		// Pass the launch URI parameters on to analytics
        com.google.analytics.tracking.android.EasyTracker.getInstance().setContext(this);
        if (uri != null) {
            if (uri.getQueryParameter("utm_source") != null) {
                String path = uri.getPath();
                com.google.analytics.tracking.android.EasyTracker.getTracker().setCampaign(path);
            } else if (uri.getQueryParameter("referrer") != null) {
                com.google.analytics.tracking.android.EasyTracker.getTracker().setReferrer(uri.getQueryParameter("referrer"));
            }
        }
        
		if (isDebuggable) {
			// Only debuggable builds run these extra device diagnostics.
			logDeviceDiagnostics();
		}

        handler = new Handler();

        final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        licenseResultListener = new LicenseCallback(this, (byte) 0);
        licenseChecker = new com.google.android.a.a.i(this,
                new com.google.android.a.a.t(this, new com.google.android.a.a.a_2(salt, getPackageName(), deviceId)),
                "YOUR_BASE64_PUBLIC_KEY");

        DebugLog.logDebug("LVL doCheck()");
        licenseChecker.a(licenseResultListener);

		DebugLog.logDebug("onCreate() end " + eventCounter.incrementAndGet());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		// The menu has to be inflated before menu_share and menu_toggle_service can be found.
		inflater.inflate(R.menu.activity_main, menu);
		
		// Set up Share ActionProvider
		shareActionProvider = (ShareActionProvider) menu.findItem(R.id.menu_share).getActionProvider();
		shareActionProvider.setOnShareTargetSelectedListener(new ShareTargetListener(this));
		
		// The toggle's title shows the running state at the time the menu is created;
		// onOptionsItemSelected updates it after each toggle.
		if (CardReaderService.isRunning()) {
			menu.findItem(R.id.menu_toggle_service).setTitle(R.string.menu_stop_service);
		} else {
			menu.findItem(R.id.menu_toggle_service).setTitle(R.string.menu_start_service);
		}
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		DebugLog.logVerbose("onDestroy() start " + eventCounter.incrementAndGet());
		
		if (serviceBound.get()) {			
			try {
				// unbindService throws if the connection is not bound, so it is guarded by the
				// flag and wrapped in a catch.
				unbindService(serviceConnection); 
			} catch (Exception e) {
				DebugLog.logDebug("onDestroy unbindService: " + AndroidUtils.stackTraceToString(e));
			}

			serviceBound.set(false);
		}

		try {
			// Pairs with the registerReceiver call in onCreate. Any exception is only logged so
			// that the rest of the teardown still runs.
			unregisterReceiver(gcmReceiver);
		} catch (Exception e) {
			DebugLog.logDebug("onDestroy unregisterReceiver(GCM): " + AndroidUtils.stackTraceToString(e));
		}

		try {
			com.google.android.gcm.GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
			DebugLog.logDebug(AndroidUtils.stackTraceToString(e));
		}
		
		super.onDestroy();
        licenseChecker.a();
    	DebugLog.logVerbose("onDestroy() end " + eventCounter.incrementAndGet());
	}
	
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DebugLog.logError("MainActivity onLowMemory() called");
    }

    @Override 
    public void onNewIntent(Intent intent) { 
            DebugLog.logDebug("onNewIntent() start intent=" + intent + " " + eventCounter.incrementAndGet());

            super.onNewIntent(intent);
            // onResume reads getIntent, so the new intent must replace the old one here for
            // onResume to see it.
            this.setIntent(intent);
            
			final String UsbManager_EXTRA_DEVICE = (String) AndroidUtils.getStaticField("android.hardware.usb.UsbManager", ".EXTRA_DEVICE", "device");
			// A USB device extra is checked first; an intent that has both a USB device and an NFC
			// tag follows only the USB path.
			if (intent.hasExtra(UsbManager_EXTRA_DEVICE)) {
				UsbControllerProvider.getInstance().onDeviceFound(intent.getParcelableExtra(UsbManager_EXTRA_DEVICE));
			} else if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
	            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	            IsoDep isoDep = IsoDep.get(tag);
	            NfcManager.getInstance().attachCard(isoDep);
	            // onResume runs after onNewIntent and checks the same intent. Removing the tag
	            // here keeps the card from being attached twice.
	            intent.removeExtra(NfcAdapter.EXTRA_TAG);
			}
            DebugLog.logVerbose("onNewIntent() end " + eventCounter.incrementAndGet());
	} 


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.menu_help:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		case R.id.menu_history:
			startActivity(new Intent(this, HistoryActivity.class));
			return true;
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		case R.id.menu_readers:
			startActivity(new Intent(this, ReadersListActivity.class));
			return true;
		case R.id.menu_diagnostics:
			startActivity(new Intent(this, DiagnosticsActivity.class));
			return true;
		case R.id.menu_toggle_service:
			// Stopping cancels the scan on the bound service first, then clears the static running
			// flag, then stops the service. Starting sets the flag only after startService. Both
			// branches update the item's title to the next action.
			if (CardReaderService.isRunning()) {
				if (cardReaderService != null) {
                    cardReaderService.stopScanning();
				}
				CardReaderService.setRunning(false);
				this.stopService(new Intent(this, CardReaderService.class));
				Toast.makeText(this, "Background scanning disabled", Toast.LENGTH_SHORT).show();
				item.setTitle(R.string.menu_start_service);
			} else {
				this.startService(new Intent(this, CardReaderService.class));
				CardReaderService.setRunning(true);
				item.setTitle(R.string.menu_stop_service);
			}
			return true;
		default:
			// Other items go to the superclass.
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		DebugLog.logVerbose("onPause() start " + eventCounter.incrementAndGet());
		super.onPause();
		// Keep-screen-on and NFC foreground dispatch are active only while the activity is
		// resumed. onResume turns both on again.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		NfcManager.getInstance().stopForegroundDispatch(this);
		DebugLog.logVerbose("onPause() end " + eventCounter.incrementAndGet());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the tab index that onSaveInstanceState stored under the same key.
		if (savedInstanceState.containsKey("selected_navigation_item")) {
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt("selected_navigation_item"));		// restores tab
		}
		DebugLog.logVerbose("onRestoreInstanceState() end " + eventCounter.incrementAndGet());
	}     

	@Override
	public void onResume() {
		DebugLog.logDebug("onResume() start hasWindowFocus " + this.hasWindowFocus() 
				+ " intent: " + this.getIntent() + " last action=" + (this.getIntent() != null ? this.getIntent().getAction() : "null")  
				+ " " + eventCounter.incrementAndGet());
		super.onResume();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		NfcManager.getInstance().startForegroundDispatch(this);
		
		Intent intent = this.getIntent();
		if (intent != null) {
			DebugLog.logDebug("intent.getExtras: " + intent.getExtras());
			Uri data = intent.getData();
			// Handles a tag that came in the launch intent, the same way onNewIntent does.
			// Removing the extra stops a later resume, for example after returning from another
			// activity, from attaching the card again.
			if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				DebugLog.logDebug("tag: " + tag);
				IsoDep isoDep = IsoDep.get(tag);
				DebugLog.logDebug("isoDep: " + isoDep);
                NfcManager.getInstance().attachCard(isoDep);
				intent.removeExtra(NfcAdapter.EXTRA_TAG);
			} else if (data != null && "true".equals(intent.getData().getQueryParameter("exitexitexit"))) {
				if (cardReaderService != null) {
                    cardReaderService.stopScanning();
				}
				CardReaderService.setRunning(false);
				this.stopService(new Intent(this, CardReaderService.class));
				finish();
			}
		}		
		DebugLog.logVerbose("onResume() end " + eventCounter.incrementAndGet());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the selected tab so that onRestoreInstanceState can select it again.
		outState.putInt("selected_navigation_item", getSupportActionBar().getSelectedNavigationIndex());
		DebugLog.logVerbose("onSaveInstanceState() end " + eventCounter.incrementAndGet());
	}

	@Override
	public void onStart() {
		DebugLog.logVerbose("onStart() start " + eventCounter.incrementAndGet());
		super.onStart();
		// BIND_AUTO_CREATE creates the service if it is not running. BIND_IMPORTANT raises the
		// service's priority to match this activity.
		bindService(new Intent(this, CardReaderService.class),
				serviceConnection,
				Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        com.google.analytics.tracking.android.EasyTracker.getInstance().activityStart(this);
		DebugLog.logVerbose("onStart() end " + eventCounter.incrementAndGet());
	}
	
	@Override
	public void onStop() {
		DebugLog.logVerbose("onStop() start");
		super.onStop();
		// Interrupts the thread and then blocks on the UI thread until it ends. Setting the field
		// to null keeps a later onStop from joining it again.
		if (backgroundThread != null) {
			backgroundThread.interrupt();
			try {
				backgroundThread.join();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
			backgroundThread = null;
		}
        com.google.analytics.tracking.android.EasyTracker.getInstance().activityStop(this);
		DebugLog.logVerbose("onStop() end");
	}

	private void logDeviceDiagnostics() {
		try {
			// Logs which security provider supplies SHA1PRNG; its absence is only logged.
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			DebugLog.logDebug("SecureRandom: " + random.getProvider());
		} catch (NoSuchAlgorithmException e) {
			DebugLog.logDebug("SecureRandom: SHA1PRNG not available");
		}
		// The CAMERA permission is checked three different ways so the results can be compared in
		// the log.
		DebugLog.logDebug("checkPermission(CAMERA)  " + (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED));
		Context context = getApplicationContext();
		DebugLog.logDebug("checkPermission2(CAMERA) " + (context.getPackageManager().checkPermission(Manifest.permission.CAMERA, context.getPackageName()) == PackageManager.PERMISSION_GRANTED));

        DebugLog.logDebug("checkPermission3(CAMERA) " + PermissionChecker.hasPermission(Manifest.permission.CAMERA, getApplicationContext()));

        DebugLog.logDebug("checkPermission3(gcm c2dm.RECEIVE) " + PermissionChecker.hasPermission("com.google.android.c2dm.permission.RECEIVE", getApplicationContext()));
        DebugLog.logDebug("checkPermission3(GET_ACCOUNTS) " + PermissionChecker.hasPermission(Manifest.permission.GET_ACCOUNTS, getApplicationContext()));
        DebugLog.logDebug("checkPermission3(INTERNET) " + PermissionChecker.hasPermission(Manifest.permission.INTERNET, getApplicationContext()));
        DebugLog.logDebug("checkPermission3(NFC) " + PermissionChecker.hasPermission(Manifest.permission.NFC, getApplicationContext()));
        DebugLog.logDebug("checkPermission3(BLUETOOTH) " + PermissionChecker.hasPermission(Manifest.permission.BLUETOOTH, getApplicationContext()));
        DebugLog.logDebug("checkPermission3(BLUETOOTH_ADMIN) " + PermissionChecker.hasPermission(Manifest.permission.BLUETOOTH_ADMIN, getApplicationContext()));
        DebugLog.logDebug("checkPermission3(ACCESS_NETWORK_STATE) " + PermissionChecker.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE, getApplicationContext()));
        DebugLog.logDebug("checkPermission3(READ_LOGS) " + PermissionChecker.hasPermission(Manifest.permission.READ_LOGS, getApplicationContext()));
        DebugLog.logDebug("checkPermission3(VIBRATE) " + PermissionChecker.hasPermission(Manifest.permission.VIBRATE, getApplicationContext()));
        DebugLog.logDebug("checkPermission3(WAKE_LOCK) " + PermissionChecker.hasPermission(Manifest.permission.WAKE_LOCK, getApplicationContext()));
        DebugLog.logDebug("checkPermission3(RECEIVE_BOOT_COMPLETED) " + PermissionChecker.hasPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED, getApplicationContext()));
        DebugLog.logDebug("checkPermission3(vending.CHECK_LICENSE) " + PermissionChecker.hasPermission("com.android.vending.CHECK_LICENSE", getApplicationContext()));

		// ConnectivityManager queries require ACCESS_NETWORK_STATE, so they run only when that
		// permission is held.
		if (PermissionChecker.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE, getApplicationContext())) {
			ConnectivityManager cm =
			        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 

			// Devices without a given radio return no NetworkInfo for it
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean isWifiConn = wifiInfo != null && wifiInfo.isConnected();
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean isMobileConn = mobileInfo != null && mobileInfo.isConnected();
			DebugLog.logDebug("Wifi connected: " + isWifiConn);
			DebugLog.logDebug("Mobile connected: " + isMobileConn);
			DebugLog.logDebug("isNetworkAvailable: " + isNetworkAvailable());
		} else {
			DebugLog.logDebug("No permission to ACCESS_NETWORK_STATE");
		}
		// Byte counts for this app's UID; the platform returns TrafficStats.UNSUPPORTED on devices
		// without per-UID counters.
		DebugLog.logDebug("UidRxBytes: " + TrafficStats.getUidRxBytes(android.os.Process.myUid()));
		DebugLog.logDebug("UidTxBytes: " + TrafficStats.getUidTxBytes(android.os.Process.myUid()));
		// Calls KeyChain.isBoundKeyAlgorithm("RSA") by reflection, so the class is not linked
		// directly.
		DebugLog.logDebug("KeyChain.isHardwareBacked(): " + AndroidUtils.invokeStaticMethod("android.security.KeyChain", "isBoundKeyAlgorithm", new Object[]{"RSA"}));
		DebugLog.logDebug("filesDir: " + (getFilesDir() != null ? getFilesDir().toURI() : "null"));
		for (String file : this.fileList()) {
			DebugLog.logDebug("private file: " + file);
		}

		ZipFile zf = null;
		try {
			ApplicationInfo ai = this.getPackageManager().getApplicationInfo(
					this.getPackageName(), 0);
			// Opens the APK as a zip file and logs the timestamp of classes.dex. A missing entry
			// or a failed lookup ends up in the generic catch, and the finally block closes the
			// file either way.
			zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			DebugLog.logDebug("classes.dex time: "
					+ SimpleDateFormat.getInstance().format(new java.util.Date(time)));
		} catch (Exception e) {
			DebugLog.logDebug(AndroidUtils.stackTraceToString(e));
		} finally {
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e) {
				}
			}
		}

		
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			DebugLog.logDebug("Has Bluetooth LE");
		}
		
	}
	
	/**
	 * True only when an active network exists and is connected; false when there is no active
	 * network.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); 
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

}
