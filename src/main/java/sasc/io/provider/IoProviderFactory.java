/*
 * Maps a provider name to an IoProvider; only one name is known, and any other, null included,
 * throws IllegalArgumentException.
 */
package sasc.io.provider;

import javax.smartcardio.CardTerminals;

import sasc.io.IoProvider;

/**
 * Creates the IoProvider by name; "SascSmartcardIOProvider" is the one over javax.smartcardio.
 */
public final class IoProviderFactory {

    private IoProviderFactory() {
    }

    public static IoProvider create(CardTerminals terminals, String name) {
        if (!"SascSmartcardIOProvider".equals(name)) {
            throw new IllegalArgumentException("Unknown IoProvider: " + name);
        }
        return new IoProvider(terminals);
    }
}
