/*
 * Runs once per service start: takes the next number from the service's shared counter and reposts
 * the service notification showing it.
 */
package sasc.android.smartcardio;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcard.R;

/**
 * The work of one start of SmartcardIOService: counts the request and posts the service's
 * notification with the running count.
 */
final class ServiceWorker implements Runnable {

  private final SmartcardIOService service;

  ServiceWorker(SmartcardIOService service) {
    this.service = service;
  }

  @Override
  public void run() {
    // incrementAndGet gives overlapping runs distinct numbers.
    int request = service.requestCounter.incrementAndGet();
    DebugLog.logDebug("ServiceWorker request #" + request);
    SmartcardIOService.showNotification(service, service.getString(R.string.smartcardio_backend_service_started),
        "Requests: " + request);
  }
}
