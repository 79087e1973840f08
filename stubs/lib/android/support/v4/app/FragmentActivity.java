// Stand-in for the Android Support Library class android.support.v4.app.FragmentActivity,
// written for this project: gives its fragments their lifecycle and routes a fragment's
// startActivityForResult back to that fragment (fragment number in the upper 16 bits of
// the request code, the fragment's own code in the lower 16).
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FragmentActivity extends Activity {
    private final FragmentManager mFragments = new FragmentManager(this, null);
    private final List<Fragment> mRequestFragments = new ArrayList<>();

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the support library, fragments are neither saved nor restored with the instance
        // state here, so a recreated activity starts with an empty manager.
        mFragments.dispatchState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
        mFragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatchState(Fragment.INITIALIZING);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mFragments.dispatchLowMemory();
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
        int index = mRequestFragments.indexOf(fragment);
        if (index < 0) {
            // A fragment keeps its slot for the activity's whole life here, whereas the support
            // library frees the request index when the result arrives.
            mRequestFragments.add(fragment);
            index = mRequestFragments.size() - 1;
        }
        startActivityForResult(intent, ((index + 1) << 16) + requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode >> 16;
        if (index > 0 && index <= mRequestFragments.size()) {
            mRequestFragments.get(index - 1).onActivityResult(requestCode & 0xffff, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
