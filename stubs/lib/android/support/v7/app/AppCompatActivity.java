// Stand-in for the Android Support Library class android.support.v7.app.AppCompatActivity,
// written for this project: the app calls nothing of its own, only FragmentActivity's members.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
