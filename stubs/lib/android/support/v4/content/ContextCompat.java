// Stand-in for the Android Support Library class android.support.v4.content.ContextCompat,
// written for this project: hands on to the framework.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Context.checkSelfPermission exists only from API 23; the library's method also works below
     * that level.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
