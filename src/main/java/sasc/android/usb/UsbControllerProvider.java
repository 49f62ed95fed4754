package sasc.android.usb;

import sasc.android.smartcard.DebugLog;
import sasc.android.util.AndroidUtils;

public final class UsbControllerProvider {

  /**
   * Returns a UsbController object that can be used to access Android USB devices. If the current
   * platform does not support USB access or the USB controller could not be loaded for another
   * reason, a non-operational object is returned.
   */
  private static UsbController instance;
  /**
   * Resolves to sasc.android.usb.UsbControllerImpl through the interface's name.
   */
  private static final String implClassName = UsbController.class.getName() +"Impl";
  
  /**
   * Never null once the class is initialized, because the fallback is a NullUsbController.
   */
  public static UsbController getInstance() {
    return instance;
  }


  static {
    UsbController provider; 
    // Load the implementation class if available. Might fail in case the
    // Android SDK classes are not present in the runtime.
    try {
      // Probing UsbManager first sends a runtime without the Android USB classes to the fallback.
      Class.forName("android.hardware.usb.UsbManager");
      provider = (UsbController) Class.forName(implClassName).newInstance();
    } catch (ClassNotFoundException e) {
      provider = null;
      DebugLog.logError(AndroidUtils.stackTraceToString(e));
    } catch (InstantiationException e) {
      DebugLog.logError(AndroidUtils.stackTraceToString(e));
      provider = null;
    } catch (IllegalAccessException e) {
      DebugLog.logError(AndroidUtils.stackTraceToString(e));
      provider = null;
    }

    // Fallback if the implementation could not be loaded.
    if (provider != null) {
      instance = provider;
    } else {
      instance = new NullUsbController();
    }

  }
}
