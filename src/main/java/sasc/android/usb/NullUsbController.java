/*
 * Stands in for the USB controller when the real one cannot be loaded: every void method does
 * nothing, getTerminals returns a new empty list and isAvailable returns false. Callers can use it
 * like a working controller that never reports a reader.
 */
package sasc.android.usb;

import android.content.Context;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.smartcardio.CardTerminals;

/**
 * Non-functional UsbController implementation that is used when the USB implementation
 * cannot be loaded.
 */
final class NullUsbController implements UsbController {

  NullUsbController() {
  }

  @Override
  public final void enable() {
  }

  @Override
  public final void disable() {
  }

  @Override
  public final List getTerminals(CardTerminals.State state) {
    return new ArrayList();
  }

  @Override
  public final void initialize(Context context) {
  }

  @Override
  public final void addStateListener(CountDownLatch countdownLatch) {
  }

  @Override
  public final void removeStateListener(CountDownLatch countDownLatch) {
  }

  @Override
  public final boolean isAvailable() {
    return false;
  }
  
  @Override
  public final void onDeviceFound(Parcelable device) {
  }
  
}
