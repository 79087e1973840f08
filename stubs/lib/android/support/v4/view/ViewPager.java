// Stand-in for the Android Support Library class android.support.v4.view.ViewPager,
// written for this project: all pages of the adapter are created at once and laid on
// top of each other; only the current page is shown, the others are GONE.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private PagerAdapter mAdapter;
    private final List<Object> mItems = new ArrayList<>();
    private int mCurItem;
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            for (int i = 0; i < mItems.size(); i++) {
                mAdapter.destroyItem(this, i, mItems.get(i));
            }
        }
        mItems.clear();
        mCurItem = 0;
        mAdapter = adapter;
        if (adapter == null) return;
        int count = adapter.getCount();
        // Every page is created here at once, unlike the library, which creates only the pages
        // within the offscreen limit of the current one.
        for (int i = 0; i < count; i++) {
            mItems.add(adapter.instantiateItem(this, i));
        }
        if (count > 0) adapter.setPrimaryItem(this, mCurItem, mItems.get(mCurItem));
        showCurrentPage();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setCurrentItem(int item) {
        if (mAdapter == null || mItems.isEmpty()) return;
        if (item < 0) item = 0;
        if (item >= mItems.size()) item = mItems.size() - 1;
        if (item == mCurItem) return;
        mCurItem = item;
        mAdapter.setPrimaryItem(this, item, mItems.get(item));
        showCurrentPage();
        // Only onPageSelected reaches listeners here; the library also reports scrolling and
        // scroll state, and since this stub takes no swipes, pages change only through this call.
        for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onPageSelected(item);
        }
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showCurrentPage();
    }

    private void showCurrentPage() {
        if (mAdapter == null) return;
        for (int c = 0; c < getChildCount(); c++) {
            View child = getChildAt(c);
            for (int i = 0; i < mItems.size(); i++) {
                if (mAdapter.isViewFromObject(child, mItems.get(i))) {
                    child.setVisibility(i == mCurItem ? VISIBLE : GONE);
                    break;
                }
            }
        }
    }
}
