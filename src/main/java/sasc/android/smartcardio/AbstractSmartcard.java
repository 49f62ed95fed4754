/*
 * Base for javax.smartcardio cards that tracks a connection state and an exclusive-access owner
 * thread, and leaves the actual transport to subclasses. Public card calls first check
 * availability and exclusivity, then delegate to the abstract disconnectCard and transmitRaw
 * hooks. Subclasses set the state through setState. Both fields are volatile, so checks made on
 * other threads see current values.
 */
package sasc.android.smartcardio;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;

import sasc.android.smartcard.DebugLog;
import sasc.util.ByteUtil;

public abstract class AbstractSmartcard extends Card {

  private volatile Thread exclusiveThread;
  private volatile CardStatus state;

  /**
   * Combines the last two bytes as SW1 and SW2, so a response ending 0x90 0x00 gives 0x9000; a
   * response shorter than two bytes gives -1.
   */
  static final int statusWord(byte[] response) {
    return response.length < 2 ? -1 : ((0xff & response[response.length - 2]) << 8 | (0xff & response[response.length - 1]));
  }

  /**
   * Only DISCONNECTED and REMOVED throw, so OK or a state not yet set passes. The field is read
   * once into a local so that both comparisons see the same value.
   */
  final void checkAvailable() {
    CardStatus state = this.state;
    if (state == CardStatus.DISCONNECTED) {
      throw new IllegalStateException("Card has been disconnected");
    } else if (state == CardStatus.REMOVED) {
      throw new IllegalStateException("Card has been removed");
    }
  }

  /**
   * Synchronized with endExclusive. A second call throws even from the owning thread, so exclusive
   * sections cannot nest.
   */
  @Override
  public final synchronized void beginExclusive() throws CardException {
    checkAvailable();
    if (exclusiveThread == null) {
      exclusiveThread = Thread.currentThread();
    } else {
      throw new CardException("Exclusive access has already been assigned to Thread "
          + exclusiveThread.getName());
    }
  }

  protected abstract void disconnectCard(boolean reset) throws CardException;

  /**
   * Disconnecting a card whose state is not OK does nothing. If another thread holds exclusive
   * access, checkExclusive throws before the try, and the state stays unchanged.
   */
  @Override
  public final void disconnect(boolean reset) throws CardException {
    if (state == CardStatus.OK) {
      checkExclusive();
      try {
        disconnectCard(reset);
      } finally {
        // Reset state even if disconnectCard() throws an exception
        state = CardStatus.DISCONNECTED;
        exclusiveThread = null;
      }
    }
  }

  @Override
  public final synchronized void endExclusive() {
    checkAvailable();
    if (exclusiveThread == Thread.currentThread()) {
      exclusiveThread = null;
    } else {
      throw new IllegalStateException("Exclusive access not assigned to current Thread");
    }
  }

  final void checkExclusive() throws CardException {
    Thread exclusiveThread = this.exclusiveThread;
    if (exclusiveThread != null && exclusiveThread != Thread.currentThread()) {
      throw new CardException("Exclusive access established by another Thread");
    }
  }

  protected abstract boolean isConnected();

  @Override
  public final byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
    checkAvailable();
    checkExclusive();
    if (command == null) {
      throw new NullPointerException("Argument 'command' cannot be null");
    }
    if (!isConnected()) {
      throw new CardException("transmitControlCommand() failed. Card not connected");
    }

    DebugLog.logDebug("STACKTRACE \n" + ByteUtil.getStackTrace(new Throwable()));
    
    return transmitRaw(controlCode, command);
  }

  protected abstract BaseCardTerminal getTerminal();

  public abstract ProtocolType getProtocolType();

  protected final CardStatus getState() {
    return state;
  }
  
  protected final void setState(CardStatus state) {
    this.state = state;
  }
  
  /**
   * Transmits a control command.
   *
   * @param controlCode the control code
   * @param commandData the command
   * @return the response data
   */
  protected abstract byte[] transmitRaw(int controlCode, byte[] commandData) throws CardException;
}
