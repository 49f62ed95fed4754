/*
 * Logs every intent delivered to this broadcast receiver at debug level and does nothing else; the
 * public no-argument constructor lets Android instantiate it.
 */
package sasc.android.smartcard.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sasc.android.smartcard.DebugLog;

/**
 * Receives hardware device broadcasts and logs them.
 */
public class HardwareDeviceReceiver extends BroadcastReceiver {
  
  public HardwareDeviceReceiver() {

  }

  @Override
  public void onReceive(Context context, Intent intent) {
    DebugLog.logDebug("HDR.onReceive intent: " + intent);
  }
}
