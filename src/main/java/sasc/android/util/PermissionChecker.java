/*
 * Tells whether the calling process's own pid and uid hold a permission; any result other than
 * PERMISSION_GRANTED gives false.
 */
package sasc.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {

    public static boolean hasPermission(final String permissionName, final Context context) {
        int res = context.checkPermission(permissionName, android.os.Process.myPid(), android.os.Process.myUid());
        return res == PackageManager.PERMISSION_GRANTED;
    }
}
