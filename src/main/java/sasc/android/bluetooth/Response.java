/*
 * Carries one reply from the reader loop to receiveResponse: a parsed frame or the error raised in
 * its place.
 */
package sasc.android.bluetooth;

import sasc.android.smartcardio.CcidBulkResponse;

final class Response {
    final ConnectedThread owner;
    CcidBulkResponse frame;
    Throwable error;

    Response(ConnectedThread owner) {
        this.owner = owner;
    }
}
