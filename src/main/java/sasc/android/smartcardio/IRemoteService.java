/*
 * Binder interface whose one added call returns an integer version.
 */
package sasc.android.smartcardio;

import android.os.IInterface;

public interface IRemoteService extends IInterface {
    int getVersion();

}
