// Stand-in for the Android Support Library class android.support.v4.app.FragmentManager,
// written for this project: holds the fragments of an activity (or of a parent fragment)
// and brings each one to the state of its host, in the support library's order.
package android.support.v4.app;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final List<Fragment> mFragments = new ArrayList<>();
    private final FragmentActivity mHostActivity;
    private final Fragment mParent;
    int mCurState = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mHostActivity = activity;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) return null;
        for (int i = mFragments.size() - 1; i >= 0; i--) {
            Fragment f = mFragments.get(i);
            if (tag.equals(f.mTag)) return f;
        }
        return null;
    }

    FragmentActivity getActivity() {
        return mParent != null ? mParent.mActivity : mHostActivity;
    }

    void addFragment(Fragment f, int containerId, String tag) {
        if (f.mFragmentManager != null) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        f.mFragmentManager = this;
        f.mContainerId = containerId;
        f.mTag = tag;
        mFragments.add(f);
        moveToState(f, mCurState);
    }

    void detachFragment(Fragment f) {
        if (f.mDetached) return;
        f.mDetached = true;
        moveToState(f, mCurState);
    }

    void attachFragment(Fragment f) {
        if (!f.mDetached) return;
        f.mDetached = false;
        moveToState(f, mCurState);
    }

    void dispatchState(int state) {
        mCurState = state;
        for (Fragment f : new ArrayList<>(mFragments)) {
            moveToState(f, state);
        }
    }

    void dispatchLowMemory() {
        for (Fragment f : new ArrayList<>(mFragments)) {
            f.onLowMemory();
            if (f.mChildFragmentManager != null) f.mChildFragmentManager.dispatchLowMemory();
        }
    }

    private ViewGroup findContainer(int id) {
        View found;
        if (mParent != null) {
            found = mParent.mView != null ? mParent.mView.findViewById(id) : null;
        } else {
            found = mHostActivity.findViewById(id);
        }
        if (!(found instanceof ViewGroup)) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(id));
        }
        return (ViewGroup) found;
    }

    void moveToState(Fragment f, int newState) {
        if (f.mDetached && newState > Fragment.CREATED) newState = Fragment.CREATED;
        while (f.mState < newState) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.mActivity = getActivity();
                    f.mParentFragment = mParent;
                    f.onAttach(f.mActivity);
                    // Every callback gets a null savedInstanceState in this stub, while the
                    // support library passes the saved state when it restores a fragment.
                    f.onCreate(null);
                    break;
                case Fragment.CREATED:
                    ViewGroup container = f.mContainerId != 0 ? findContainer(f.mContainerId) : null;
                    f.mContainer = container;
                    // No onViewCreated call follows onCreateView here; the support library calls
                    // it before onActivityCreated.
                    View view = f.onCreateView(f.mActivity.getLayoutInflater(), container, null);
                    f.mView = view;
                    if (view != null && container != null) container.addView(view);
                    f.onActivityCreated(null);
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onStart();
                    break;
                case Fragment.STARTED:
                    f.onResume();
                    break;
            }
            f.mState++;
            if (f.mChildFragmentManager != null) f.mChildFragmentManager.dispatchState(f.mState);
        }
        while (f.mState > newState) {
            f.mState--;
            if (f.mChildFragmentManager != null) f.mChildFragmentManager.dispatchState(f.mState);
            switch (f.mState) {
                case Fragment.STARTED:
                    f.onPause();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onStop();
                    break;
                case Fragment.CREATED:
                    f.onDestroyView();
                    if (f.mView != null && f.mContainer != null) f.mContainer.removeView(f.mView);
                    f.mView = null;
                    f.mContainer = null;
                    break;
                case Fragment.INITIALIZING:
                    f.onDestroy();
                    f.onDetach();
                    f.mActivity = null;
                    break;
            }
        }
    }
}
