// Stand-in for the Android Support Library class android.support.v4.app.ActivityCompat,
// written for this project: hands on to the framework (checkSelfPermission comes from ContextCompat).
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
