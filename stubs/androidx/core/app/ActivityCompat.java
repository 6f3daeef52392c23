// Replacement for androidx.core's ActivityCompat (served only outside Maven Central): the
// permission check, handed on to the context.
package androidx.core.app;

import android.content.Context;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
