/*
 * Reflectively calls a no-argument getTransports method declared on the concrete CardTerminals
 * class, even if not public, and returns its list. Null input, a missing method, a failed call or
 * a non-list result yield null instead of an exception.
 */
package sasc.android.smartcardio;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.smartcardio.CardTerminals;

public final class TerminalTransports {

    public static List getTransports(CardTerminals terminals) {
        List result = null;
        if (terminals == null) {
            return null;
        }
        try {
            Method m = terminals.getClass().getDeclaredMethod("getTransports");
            m.setAccessible(true);
            result = (List) m.invoke(terminals);
        } catch (NoSuchMethodException ignore) {
        } catch (InvocationTargetException ignore) {
        } catch (IllegalAccessException ignore) {
        } catch (ClassCastException ignore) {
        } catch (IllegalArgumentException ignore) {
        }
        return result;
    }
}
