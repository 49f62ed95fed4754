/*
 * Contract shared by the real USB controller and its no-op fallback: set up with a context,
 * enabled or disabled, asked for terminals by card state, and watched through CountDownLatch
 * listeners.
 */
package sasc.android.usb;

import android.content.Context;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.smartcardio.CardTerminals;

public interface UsbController {
  public void enable();

  public void disable();

  public List getTerminals(CardTerminals.State state);

  public void initialize(Context context);

  public void addStateListener(CountDownLatch countdownLatch);

  public void removeStateListener(CountDownLatch countDownLatch);

  public boolean isAvailable();

  public abstract void onDeviceFound(Parcelable parcelable);
}
