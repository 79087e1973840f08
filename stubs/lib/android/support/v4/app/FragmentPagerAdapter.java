// Stand-in for the Android Support Library class android.support.v4.app.FragmentPagerAdapter,
// written for this project: each page is a fragment added to the manager with the pager
// as its container, so the fragment's view is shown inside the pager.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private Fragment mCurrentPrimaryItem;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
        String name = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            mFragmentManager.attachFragment(fragment);
        } else {
            fragment = getItem(position);
            fragment.setUserVisibleHint(false);
            // Each page change is committed at once here. The support class collects them in one
            // transaction that it commits in finishUpdate, and it names pages through getItemId
            // rather than the bare position.
            mFragmentManager.beginTransaction().add(container.getId(), fragment, name).commit();
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragmentManager.detachFragment((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) mCurrentPrimaryItem.setUserVisibleHint(false);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
