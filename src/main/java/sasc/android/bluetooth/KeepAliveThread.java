/*
 * Pings the reader through its ConnectedThread every five seconds and counts consecutive failed
 * pings, resetting the count on any success. At seven misses in a row it stops the reader's
 * connected and connect threads, sets the state to DISCONNECTED and ends itself. requestStop only
 * sets the flag that the loop checks.
 */
package sasc.android.bluetooth;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import sasc.android.smartcard.DebugLog;

final class KeepAliveThread extends Thread {

    final OmniKey2061Terminal reader;
    ConnectedThread connection;
    private final AtomicInteger missedPings = new AtomicInteger(0);
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    public KeepAliveThread(OmniKey2061Terminal reader, ConnectedThread connection) {
        this.reader = reader;
        this.connection = connection;
    }

    public final void requestStop() {
        stopped.set(true);
    }

    @Override
    public final void run() {
        while (!stopped.get()) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                if (stopped.get()) {
                    break;
                }
            }
            if (!connection.ping()) {
                DebugLog.log("Ping timed out!");
                int misscount = missedPings.incrementAndGet();
                // The seventh miss in a row passes this test. Each round is the 5 s sleep plus up
                // to 2 s spent waiting for a pong, so loss is declared after about 35 to 49
                // seconds.
                if (misscount > 6) {
                    reader.stopConnectedThread();
                    reader.stopConnectThread();
                    reader.setState(ConnectionState.DISCONNECTED);

                    stopped.set(true);
                }
            } else {
                missedPings.set(0);
            }
        }
        DebugLog.log("KeepAliveThread stopping");
    }
}
