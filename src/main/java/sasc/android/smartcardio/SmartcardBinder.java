/*
 * Binder returned to clients of SmartcardIOService; getVersion reports the service's process ID
 * rather than a version number.
 */
package sasc.android.smartcardio;

import android.os.Process;

/**
 * Does not expose any un-IPC-able objs
 */
final class SmartcardBinder extends RemoteServiceStub {

  final SmartcardIOService service;

  SmartcardBinder(SmartcardIOService service) {
    this.service = service;
  }

  @Override
  public final int getVersion() {
    return Process.myPid();
  }
}
