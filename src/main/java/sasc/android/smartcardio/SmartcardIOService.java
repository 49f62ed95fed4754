/*
 * Android service that runs a ServiceWorker on a background thread for each start command, hands
 * bound clients a SmartcardBinder, and posts notifications under a single ID. onCreate looks up
 * the notification manager and the default NFC and Bluetooth adapters. onStartCommand waits for
 * any earlier worker before starting a new one. onDestroy interrupts and joins the current worker,
 * then cancels the notification.
 */
package sasc.android.smartcardio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicInteger;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcard.MainActivity;
import sasc.android.smartcard.R;

public class SmartcardIOService extends Service {
  
  final AtomicInteger requestCounter = new AtomicInteger(0);
  
  NotificationManager notificationManager;
  /**
   * The string resource ID doubles as the notification ID, so each notification from
   * showNotification replaces the previous one, and the cancel in onDestroy removes it.
   */
  int notificationId = R.string.smartcardio_backend_service_started;
  
  
  private NfcAdapter nfcAdapter;
  private BluetoothAdapter bluetoothAdapter;
  
  private volatile Thread workerThread = null;
  
  private final IBinder binder = new SmartcardBinder(this);

  /**
   * Shows a notification that opens the main activity when tapped.
   */
  static void showNotification(SmartcardIOService service, String title, String text) {
    // FLAG_UPDATE_CURRENT reuses an existing pending intent for the main activity and updates its
    // extras instead of creating another.
    PendingIntent contentIntent = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(service.getApplicationContext());
    builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text)
        .setContentIntent(contentIntent).setAutoCancel(true).setWhen(System.currentTimeMillis())
        .setPriority(NotificationCompat.PRIORITY_HIGH);
    Notification notification = builder.build();
    service.notificationManager.notify(service.notificationId, notification);
  }

  @Override
  public IBinder onBind(Intent intent) {
    DebugLog.logDebug("onBind " + intent);
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    
    // Either adapter is null on a device without that hardware; here the values are only logged.
    nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    DebugLog.logDebug("Serv bt: " + bluetoothAdapter + " nfc: " + nfcAdapter);

    Toast.makeText(this, "SmartCardIO service started", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onDestroy() {
    // Interrupting and then joining stops the worker before the notification is cancelled. If this
    // thread is interrupted while joining, the flag is restored and the field is cleared anyway.
    if (workerThread != null) {
      workerThread.interrupt();
      try {
        workerThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      workerThread = null;
    }
    
    // Cancel the persistent notification.
    notificationManager.cancel(notificationId);

    // Tell the user we stopped.
    Toast.makeText(this, "SmartCardIO service stopped", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onRebind(Intent intent) {
    DebugLog.logDebug("onRebind");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    DebugLog.logDebug("Service.onStartCommand() startId: " + startId + " intent: " + intent);
    
    // Every start command starts a new worker. An earlier one still running is waited for first,
    // so the field, which onDestroy stops, holds the only running worker.
    if (workerThread != null) {
      try {
        workerThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    workerThread = new Thread(new ServiceWorker(this));
    workerThread.start();

    // START_STICKY asks the system to recreate the service after it is killed and to call
    // onStartCommand again, possibly with a null intent.
    return Service.START_STICKY;
  }
  
  @Override
  public boolean onUnbind(Intent intent) {
    DebugLog.logDebug("onUnbind " + intent);
    // true - onRebind() is called when new clients bind
    return true;
  }
}
