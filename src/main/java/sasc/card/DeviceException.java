/*
 * SmartCardException subtype for device errors that carries only a message.
 */
package sasc.card;

import sasc.smartcard.SmartCardException;

public final class DeviceException extends SmartCardException {

    public DeviceException(String message) {
        super(message);
    }
}
