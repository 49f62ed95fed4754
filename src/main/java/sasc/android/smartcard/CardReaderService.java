/*
 * Runs card reading in the background. onCreate prepares the NFC, USB and Bluetooth controllers,
 * builds the shared terminal factory and I/O provider, and then starts a low-priority scan thread.
 * onStartCommand promotes the service to the foreground with an ongoing notification that offers a
 * stop action. MainActivity binds through LocalBinder and registers itself with setActivity. The
 * static running flag gates the memory warnings. Alert notifications share one id that is kept
 * apart from the foreground one. onDestroy stops the scan thread before it closes the terminals.
 */
package sasc.android.smartcard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.analytics.tracking.android.Tracker;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.smartcardio.CardTerminals;

import sasc.android.bluetooth.BluetoothController;
import sasc.android.nfc.NfcManager;
import sasc.android.smartcard.activities.ShowDumpActivity;
import sasc.android.smartcardio.CardTerminalFactory;
import sasc.android.smartcardio.TechnologyStatus;
import sasc.android.smartcardio.TerminalTransports;
import sasc.android.usb.UsbController;
import sasc.android.usb.UsbControllerProvider;
import sasc.io.IoProvider;
import sasc.io.provider.IoProviderFactory;

/**
 * Foreground service that owns the card terminals and runs the scan thread.
 */
public class CardReaderService extends Service implements DialogInterface.OnCancelListener {

    /**
     * Static, so one flag is shared by every service instance and by callers that never hold a
     * service reference; it is forced true when the system restarts the service.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    
    /** Shared card terminal factory, created in onCreate(). */
    public static CardTerminalFactory terminalManager;
    private NfcManager nfcManager;
    private UsbController usbController;
    private BluetoothController bluetoothController;
    Tracker analyticsTracker;

    final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Alerts use id 77 and the foreground notification uses 78, so posting or cancelling an alert
     * never replaces or removes the ongoing scanner notification.
     */
    int notificationId = 77;
    private int foregroundId = notificationId + 1;

    /**
     * Underscore-separated pattern with no spaces or colons, for use in file names; logDateFormat
     * below is the readable form, also with millisecond precision.
     */
    SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy_MM_dd_HHmmss_SSS", Locale.ENGLISH);
    SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    
    /**
     * Posts a high-priority, auto-cancelling alert that opens MainActivity; because every alert
     * reuses notificationId, a new one replaces whatever alert is showing, including a dump
     * notification.
     */
    final void showNotification(String title, String text){
    	final Intent intent = new Intent(this, MainActivity.class);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_4)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setWhen(System.currentTimeMillis())
        .setPriority(Notification.PRIORITY_HIGH);

        final Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }

    /** Shows a notification that opens the given dump in ShowDumpActivity. */
    void showDumpNotification(final String title, final String text, final String dumpId){
    	final Intent intent = new Intent(this, ShowDumpActivity.class);
        // ShowDumpActivity gets the dump to show from this extra; with FLAG_UPDATE_CURRENT an
        // existing PendingIntent for that activity is updated to carry the newest dumpid.
        intent.putExtra("dumpid", dumpId);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_4)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setWhen(System.currentTimeMillis())
        .setPriority(Notification.PRIORITY_HIGH);

        final Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }
    
    /** Sets the running flag and returns its previous value. */
    public static boolean setRunning(final boolean value){
        // getAndSet lets a caller learn atomically whether scanning was already on; for example,
        // setRunning(true) returning true means the flag was already set.
        return running.getAndSet(value);
    }
    
    public static boolean isRunning(){
        return running.get();
    }
    
    /**
     * Volatile so that onDestroy, on another thread, sees the thread assigned in startScanThread.
     */
    private volatile Thread scanThread = null;
    
    /** 
     * Starts the scan thread if it is not already running.
     */
    private synchronized void startScanThread(){
	    // A thread that has finished is replaced, so calling this again restarts scanning after
	    // the task ends; a live thread is left alone, and the method is synchronized so two
	    // callers cannot both start one.
	    if (scanThread == null || !scanThread.isAlive()){
	        scanThread = new Thread (new CardReadTask(this));
	        // Minimum priority keeps background scanning from competing with UI work.
	        scanThread.setPriority(Thread.MIN_PRIORITY);
	        scanThread.start();
	    }
    }
    
    public final UsbController getUsbController() {
        return usbController;
    }
    
    MainActivity activity;
    /**
     * Rejects null with a NullPointerException; the countDown releases anything waiting on
     * readyLatch, which onStartCommand may already have opened.
     */
    public final synchronized void setActivity(final MainActivity activity) {
    	if(activity==null){
    		throw new NullPointerException("parentActivity cannot be null");
    	}
        this.activity = activity;
        readyLatch.countDown();
    }
    
    public final BluetoothController getBluetoothController(){
        return bluetoothController;
    }
    
	/**
	 * Clears the running flag and removes the foreground notification.
	 * The scan thread is not stopped; {@code onDestroy()} stops it.
	 */
    public final void stopScanning(){
        stopForeground(true);
        running.set(false);
    }
	
    
    // Binder given to clients
    private final IBinder binder = new LocalBinder(this);

    @Override
    public IBinder onBind(final Intent intent) {
    	DebugLog.logDebug("CRService.onBind " + intent);
    	return binder;
    }

    @Override
    public void  onCancel  (DialogInterface dialog) {
        DebugLog.logDebug("CRService.onCancel ProgressDialog cancelled");
    }

    NotificationManager notificationManager;
    SharedPreferences preferences;
    
    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logVerbose("CRS.onCreate");

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        nfcManager = NfcManager.getInstance();
        
        usbController = UsbControllerProvider.getInstance();
        // The controller is initialized with the application context before enable is called on
        // it.
        usbController.initialize(getApplicationContext());
        
        bluetoothController = BluetoothController.getInstance();
        
        usbController.enable();
        bluetoothController.startScanner();                
                
        terminalManager = new CardTerminalFactory(bluetoothController, usbController, nfcManager);
        final CardTerminals cardTerminals = terminalManager.getCardTerminals();
        final List<TechnologyStatus> transports = TerminalTransports.getTransports(cardTerminals);
        
        // getTransports may return null, which is only logged; the transports are listed for
        // debugging and are not stored.
        if(transports != null){
	        for (TechnologyStatus technologyStatus : transports) {
	        	DebugLog.logDebug("crs.set Transport: " + technologyStatus);
	        }
        }
        else DebugLog.logDebug("crs.set getTransports() returned null");
        
        // The I/O provider wraps the same CardTerminals object that the factory returned.
        ioProvider = IoProviderFactory.create(cardTerminals, "SascSmartcardIOProvider");
        
        com.google.analytics.tracking.android.EasyTracker.getInstance()
            .setContext(this);
        analyticsTracker = com.google.analytics.tracking.android.GoogleAnalytics
            .getInstance(getApplicationContext())
            .getDefaultTracker();
        
        // Started last, so the terminal factory, ioProvider and analyticsTracker are already
        // assigned before the new thread can read them.
        startScanThread();
    }

    @Override
    public void onDestroy() {
    	DebugLog.logDebug("crs.onDestroy");    
    	
    	// Interrupt asks the scan thread to stop and join waits for it, so terminalManager is
    	// closed only after the thread has ended; if this thread is interrupted while waiting, it
    	// restores its interrupt flag and still goes on to close.
    	if (scanThread != null) {
    		scanThread.interrupt();
    		try {
    			scanThread.join();
    		} catch (InterruptedException e) {
    			Thread.currentThread().interrupt();
    		}
    		scanThread = null;
    	}
        
    	terminalManager.close();
    	
        // Removes any alert as well as the foreground notification.
        notificationManager.cancel(notificationId);
        stopForeground(true);

        Toast.makeText(this, getString(R.string.scanner_stopped), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLowMemory() {
        DebugLog.logDebug("crs.onLowMemory");
        
        if(running.get()){
            // Warn the user while scanning is active
            showNotification(getString(R.string.more_memory_needed), getString(R.string.service_stopped_due_to_memory_shortage));
        }
    }

    @Override
    public void onRebind(Intent intent) {
        // Override if onUnbind returns true
        DebugLog.logDebug("CRService.onRebind " + intent);
    }

    /**
     * Count of one: the first of setActivity or onStartCommand opens it, and later countDown calls
     * have no effect.
     */
    CountDownLatch readyLatch = new CountDownLatch(1);
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        DebugLog.logDebug("CRService.onStartCommand() startId: " + startId + " intent: " + intent + " flags: " + flags);
        
        final String title = getString(R.string.app_name);
        final String text = getString(R.string.card_scanner_running);
        
        final Intent showMainActivityIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, showMainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Targets the same activity with request code 0 but has its own action and data, so it
        // yields a separate PendingIntent instead of overwriting the content intent.
        final Intent exitIntent = new Intent(this, MainActivity.class);
        exitIntent.setAction(Intent.ACTION_VIEW);
        // The custom URI with the exitexitexit query parameter is what sets this request apart
        // from a plain launch of MainActivity.
        exitIntent.setData(new Uri.Builder().scheme("scannerservice")
          .path("/")
          .authority("")
          .fragment("")
          .appendQueryParameter("exitexitexit", "true")
          .build());
        final PendingIntent exitIntentPending = PendingIntent.getActivity(this, 0, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        final android.support.v4.app.NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_4)
        .setOngoing(true)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(pendingIntent);
        
        // The stop action and high priority are set only on Jelly Bean and later; older devices
        // get the ongoing notification without a stop button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            notificationBuilder
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop Scanner", exitIntentPending)
            .setPriority(Notification.PRIORITY_HIGH);
        }

        final Notification notification = notificationBuilder.build();
        // Promotes the service to the foreground under foregroundId, with the ongoing notification
        // built above.
        startForeground(foregroundId, notification);
        
        // A null intent means the system restarted the service
        if(intent != null){
            Toast.makeText(this, getString(R.string.background_scanning_enabled), Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, getString(R.string.background_scanner_restarted), Toast.LENGTH_SHORT).show();
            running.set(true); // Force running=true
        }

        readyLatch.countDown();
        
        // START_STICKY asks the system to recreate the service after it is killed, and that leads
        // to the null-intent branch above.
        return Service.START_STICKY;
    }

    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes onRebind(Intent) get called on reconnection
        DebugLog.logDebug("CRService.onUnbind " + intent);
        return true;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        DebugLog.logDebug("crs.onTaskRemoved " + rootIntent);
    }
    
    @Override
    public void onTrimMemory(final int level) {
        final String levelTxt;
        // Maps the level to a label for the log and the warning; for example, level 10
        // (TRIM_MEMORY_RUNNING_LOW) logs "crs.onTrimMemory(10) Running low", and unrecognised
        // levels get an empty label.
        switch (level) {
        case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            levelTxt = "Background";
            break;
        case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
            levelTxt = "Complete";
            break;
        case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            levelTxt = "Moderate";
            break;
        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            levelTxt = "Running critical";
            break;
        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            levelTxt = "Running low";
            break;
        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: 
            levelTxt = "Running moderate";
            break;
        case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            return; // No log or notification when only the UI is hidden
        default:
            levelTxt = "";
        }
        DebugLog.logDebug("crs.onTrimMemory(" + level + ") " + levelTxt);
        if(running.get()){
            // Warn the user while scanning is active
            showNotification(getString(R.string.more_memory_needed), getString(R.string.service_might_stop_due_to_memory_shortage) + ": " + levelTxt + " (" + level + ")");
        }
    }
    
    IoProvider ioProvider;
}
