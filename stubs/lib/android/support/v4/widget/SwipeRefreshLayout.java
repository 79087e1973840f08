// Stand-in for the Android Support Library class android.support.v4.widget.SwipeRefreshLayout,
// written for this project: a pull down (touch down while the first child is scrolled to its
// top, move down past a threshold, touch up) sets refreshing and calls onRefresh.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private final int mTouchSlop;
    private final float mTriggerDistance;
    private float mDownY;
    private boolean mTracking;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = 64 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Only the flag changes here; the library also shows or hides its progress spinner, and no
     * spinner is drawn during a pull in this stub either.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
    }

    private boolean canChildScrollUp() {
        return getChildCount() > 0 && getChildAt(0).canScrollVertically(-1);
    }

    private void startTracking(MotionEvent ev) {
        mDownY = ev.getY();
        mTracking = isEnabled() && !mRefreshing && !canChildScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && ev.getY() - mDownY > mTouchSlop) return true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                return mTracking;
            case MotionEvent.ACTION_MOVE:
                return mTracking;
            case MotionEvent.ACTION_UP:
                if (mTracking && ev.getY() - mDownY > mTriggerDistance) {
                    mTracking = false;
                    setRefreshing(true);
                    if (mListener != null) mListener.onRefresh();
                    return true;
                }
                mTracking = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                return true;
        }
        return mTracking;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // While a pull may start, the child may not take the gesture away.
        if (!mTracking) super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
