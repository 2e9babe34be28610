/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: only the member
 * that the library calls, asking the Context whether this process holds the permission.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // Passes a null permission straight to the Context, unlike androidx, which throws.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
