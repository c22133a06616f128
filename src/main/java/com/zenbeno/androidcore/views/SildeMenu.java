/*
 * Arranges up to three child views side by side in a horizontal strip and slides between them by
 * animating the group's horizontal scroll offset. The left, middle and right views are registered
 * through the add methods. The mode picks which of them take part, and showIndex picks which one
 * is on screen. onLayout places the children for the current mode and index. showLeft and
 * showRight, called directly or from a fast swipe in onTouchEvent, start a Scroller animation and
 * update showIndex, and computeScroll then drives that animation frame by frame. Mode and index
 * are kept across saved instance state.
 */
package com.zenbeno.androidcore.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;

import com.zenbeno.androidcore.log.DefalutLogger;

/**
 * A positive scrollX shifts all children left. The show methods treat scrollX as relative to
 * wherever onLayout last placed the children, so the offset and the layout positions together
 * decide which view is visible.
 */
public class SildeMenu extends ViewGroup {
    /**
     * Holds the scroll animation. onLayout and the show methods start it, and computeScroll
     * applies each step.
     */
    private Scroller mScroller;
    /**
     * Display width, read once at construction. onLayout uses it in place of a MATCH_PARENT middle
     * width, and the all-three-views transitions compare the right view's right edge against it.
     */
    private int mScreenW = 0;
    private int mScreenH = 0;

    public SildeMenu(Context context) {
        super(context);
        mScroller = new Scroller(context);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mScreenW = wm.getDefaultDisplay().getWidth();
        mScreenH = wm.getDefaultDisplay().getHeight();
        mode = MODE_LM;
        showIndex = INDEX_M;
    }

    private View LeftView;
    private View MiddleView;
    private View RightView;

    /**
     * Each add method adds the view as a child and keeps a reference that onLayout and the show
     * methods use directly. The views the current mode uses must be added before the first layout.
     * Placement follows these references, not the order in which views were added.
     */
    public void addLeftChildren(View view, LayoutParams layoutParams) {
        this.addView(view, layoutParams);
        this.LeftView = view;
    }


    public void addMidleChildren(View midleView, LayoutParams layoutParams) {
        this.addView(midleView, layoutParams);
        this.MiddleView = midleView;
    }

    public void addRightChildren(View view, LayoutParams layoutParams) {
        this.addView(view, layoutParams);
        this.RightView = view;
    }

    /**
     * Modes name the views that take part: left and middle, middle and right, or all three.
     * Indexes name the view shown. With any other value, onLayout places nothing and the show
     * methods only invalidate.
     */
    public static final int MODE_LM = 0;
    public static final int MODE_MR = 1;
    public static final int MODE_LMR = 2;
    public static final int INDEX_L = 0;
    public static final int INDEX_M = 1;
    public static final int INDEX_R = 2;
    private int mode = MODE_LM;
    private int showIndex = INDEX_M;
    /**
     * Duration of the showLeft and showRight animations; the scroll that onLayout starts uses a
     * fixed 20 ms instead.
     */
    private int changeDurationMillisecond = 400;

    /**
     * Only stored; no layout is requested, so the new mode is used at the next onLayout, while the
     * show methods read it at once.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Changes the shown index without animating. The show methods choose their transition from
     * this value together with the children's current positions.
     */
    public void setShowIndex(int index) {
        this.showIndex = index;
    }

    public int getShowIndex() {
        return showIndex;
    }

    public void setChangeDuration(int millisecond) {
        changeDurationMillisecond = millisecond;
    }

    /**
     * When false, every touch event goes to the base ViewGroup and swipes never switch views.
     */
    private boolean changeByTouch = false;

    public void setChangeByTouch(boolean flag) {
        changeByTouch = flag;
    }

    /**
     * Ignores the given bounds and places children from their layout-param widths. The left and
     * right widths are used as pixel sizes, while a MATCH_PARENT middle width becomes the display
     * width. It first starts a 20 ms scroll from 0 to minus the group's left position, which
     * returns the offset to 0 when the group sits at its parent's left edge.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = this.getLeft();
        mScroller.startScroll(0, 0, -x, 0, 20);
        if (mode == MODE_LM) {
            // Middle starts at x=0 and the left view waits off-screen, e.g. lw=300 puts it at
            // -300..0.
            if (showIndex == INDEX_M) {
                int lw = LeftView.getLayoutParams().width;
                LeftView.layout(-lw, 0, 0, LeftView.getMeasuredHeight());
                MiddleView.layout(0, 0, MiddleView.getMeasuredWidth(), MiddleView.getMeasuredHeight());
            } else if (showIndex == INDEX_L) {
                int lw = LeftView.getLayoutParams().width;
                LeftView.layout(0, 0, lw, LeftView.getMeasuredHeight());
                MiddleView.layout(lw, 0, lw + MiddleView.getMeasuredWidth(), MiddleView.getMeasuredHeight());
            }
        } else if (mode == MODE_MR) {
            // With a MATCH_PARENT middle on a 1080-wide display and rw=200, the right view waits
            // at 1080..1280.
            if (showIndex == INDEX_M) {
                int mw = MiddleView.getLayoutParams().width;
                if (mw == LayoutParams.MATCH_PARENT)
                    mw = mScreenW;
                MiddleView.layout(0, 0, MiddleView.getMeasuredWidth(), MiddleView.getMeasuredHeight());
                RightView.layout(mw, 0, mw + RightView.getLayoutParams().width, RightView.getMeasuredHeight());
            } else if (showIndex == INDEX_R) {
                int rw = RightView.getLayoutParams().width;
                int mw = MiddleView.getLayoutParams().width;
                if (mw == LayoutParams.MATCH_PARENT)
                    mw = mScreenW;
                MiddleView.layout(-rw, 0, MiddleView.getMeasuredWidth() - rw, MiddleView.getMeasuredHeight());
                RightView.layout(mw - rw, 0, mw, RightView.getMeasuredHeight());
            }
        } else if (mode == MODE_LMR) {
            // Everything shifts right by lw. With lw=300, mw=1080 and rw=200 this gives left
            // 0..300, middle 300..1380 and right 1380..1580.
            if (showIndex == INDEX_L) {
                int lw = LeftView.getLayoutParams().width;
                int mw = MiddleView.getLayoutParams().width;
                if (mw == LayoutParams.MATCH_PARENT)
                    mw = mScreenW;
                int rw = RightView.getLayoutParams().width;
                LeftView.layout(0, 0, lw, LeftView.getMeasuredHeight());
                MiddleView.layout(lw, 0, lw + MiddleView.getMeasuredWidth(), MiddleView.getMeasuredHeight());
                RightView.layout(lw + mw, 0, lw + mw + rw, RightView.getMeasuredHeight());
            } else if (showIndex == INDEX_M) {
                int lw = LeftView.getLayoutParams().width;
                int mw = MiddleView.getLayoutParams().width;
                if (mw == LayoutParams.MATCH_PARENT)
                    mw = mScreenW;
                int rw = RightView.getLayoutParams().width;
                LeftView.layout(-lw, 0, 0, LeftView.getMeasuredHeight());
                MiddleView.layout(0, 0, mw, MiddleView.getMeasuredHeight());
                RightView.layout(mw, 0, mw + rw, RightView.getMeasuredHeight());
            } else if (showIndex == INDEX_R) {
                int lw = LeftView.getLayoutParams().width;
                int mw = MiddleView.getLayoutParams().width;
                if (mw == LayoutParams.MATCH_PARENT)
                    mw = mScreenW;
                int rw = RightView.getLayoutParams().width;
                LeftView.layout(-rw - lw, 0, -rw, LeftView.getMeasuredHeight());
                MiddleView.layout(-rw, 0, mw - rw, MiddleView.getMeasuredHeight());
                RightView.layout(mw - rw, 0, mw, RightView.getMeasuredHeight());
            }
        }
    }

    //手势滑动

    private VelocityTracker mVelocityTracker;

    /**
     * 初始化 VelocityTracker
     */
    private void createVelocityTracker(MotionEvent event) {
        // An existing tracker is reused, so a DOWN that arrives before the previous tracker was
        // recycled adds to the same history.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * 获取X方向 滑动速度
     */
    private int getScrollVelocity(MotionEvent event) {
        // Adds the current event before computing; units of 1000 give pixels per second.
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(event);
            mVelocityTracker.computeCurrentVelocity(1000);
            return (int) mVelocityTracker.getXVelocity();
        }
        return 0;
    }

    /**
     * 回收 VelocityTracker
     */
    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        // Set to null even when already null, so the null checks treat the gesture as finished
        // until the next DOWN obtains a new tracker.
        mVelocityTracker = null;
    }

    /**
     * The group takes its own size from the base measurement. A child with a positive layout width
     * gets an AT_MOST spec of that width, e.g. 300 caps it at 300 px. MATCH_PARENT, WRAP_CONTENT
     * or 0 pass the group's width spec through, and every child gets the group's height spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = this.getChildAt(i);
            int childWidthMeasureSpec = 0;
            if (view.getLayoutParams().width > 0) {
                childWidthMeasureSpec = MeasureSpec
                        .makeMeasureSpec(view.getLayoutParams().width,
                                MeasureSpec.AT_MOST);
            } else {
                childWidthMeasureSpec = widthMeasureSpec;
            }
            view.measure(childWidthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!changeByTouch)
            return super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                createVelocityTracker(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                int curScrollSpeed;
                if (mVelocityTracker != null) {
                    curScrollSpeed = getScrollVelocity(ev);
                    // Faster than 800 px/s leftward (e.g. -1200) shows the next view to the right,
                    // and the same speed rightward shows the one to the left. The tracker is then
                    // recycled, so later MOVE events of that gesture skip the check and one swipe
                    // switches at most once.
                    if (Math.abs(curScrollSpeed) > 800 && curScrollSpeed < 0) {
                        this.showRight();
                        recycleVelocityTracker();
                        return false;
                    } else if (Math.abs(curScrollSpeed) > 800 && curScrollSpeed > 0) {
                        this.showLeft();
                        recycleVelocityTracker();
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // CANCEL falls through so both CANCEL and UP end the gesture and release the tracker.
            case MotionEvent.ACTION_UP:
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    /**
     * Called while drawing. While the Scroller has steps left, it applies the current offset and
     * posts another invalidate, which calls back here until the animation ends.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * startScroll(start, 0, dx, ...) animates scrollX from start to start+dx. Because showIndex
     * may have changed since the last layout, each branch tests a child's position to learn which
     * index the children were laid out for, then starts from the offset the current index has in
     * that layout.
     */
    public void showRight() {
        DefalutLogger.getInstance().OnInfo("---showRight--");
        if (mode == MODE_LM && showIndex == INDEX_L) {
            int lw = LeftView.getLayoutParams().width;
            // A negative left edge means the layout was for INDEX_M, where the left view shows at
            // offset -lw; otherwise the layout was for INDEX_L and scrolling 0 to lw reveals the
            // middle.
            if (LeftView.getLeft() < 0) {
                mScroller.startScroll(-lw, 0, lw, 0, changeDurationMillisecond);
            } else {
                mScroller.startScroll(0, 0, lw, 0, changeDurationMillisecond);
            }
            showIndex = INDEX_M;
        } else if (mode == MODE_MR && showIndex == INDEX_M) {
            int rw = RightView.getLayoutParams().width;
            // A negative middle left means the layout was for INDEX_R, where the middle shows at
            // offset -rw.
            if (MiddleView.getLeft() < 0) {
                mScroller.startScroll(-rw, 0, rw, 0, changeDurationMillisecond);
            } else {
                mScroller.startScroll(0, 0, rw, 0, changeDurationMillisecond);
            }
            showIndex = INDEX_R;
        } else if (mode == MODE_LMR) {
            // Left edge at 0 marks a layout for INDEX_L, with offsets 0, lw and lw+rw for L, M and
            // R. For example, M to R with lw=300 and rw=200 scrolls 300 to 500.
            if (LeftView.getLeft() == 0 && showIndex == INDEX_L) {
                mScroller.startScroll(0, 0, LeftView.getLayoutParams().width, 0, changeDurationMillisecond);
                showIndex = INDEX_M;
            } else if (LeftView.getLeft() == 0 && showIndex == INDEX_M) {
                mScroller
                        .startScroll(LeftView.getLayoutParams().width, 0, RightView.getLayoutParams().width, 0, changeDurationMillisecond);
                showIndex = INDEX_R;
            } else if (MiddleView.getLeft() == 0 && showIndex == INDEX_L) {
                mScroller.startScroll(-LeftView.getLayoutParams().width, 0, LeftView.getLayoutParams().width, 0,
                        changeDurationMillisecond);
                showIndex = INDEX_M;
            } else if (MiddleView.getLeft() == 0 && showIndex == INDEX_M) {
                mScroller.startScroll(0, 0, RightView.getLayoutParams().width, 0, changeDurationMillisecond);
                showIndex = INDEX_R;
            } else if (RightView.getRight() == mScreenW && showIndex == INDEX_M) {
                mScroller.startScroll(-RightView.getLayoutParams().width, 0, RightView.getLayoutParams().width, 0,
                        changeDurationMillisecond);
                showIndex = INDEX_R;
            } else if (RightView.getRight() == mScreenW && showIndex == INDEX_L) {
                mScroller
                        .startScroll(-RightView.getLayoutParams().width - LeftView.getWidth(), 0, LeftView.getWidth(), 0, changeDurationMillisecond);
                showIndex = INDEX_M;
            }
        }
        this.invalidate();
    }

    /**
     * Mirror of showRight. It uses the same layout tests and offsets but scrolls toward the lower
     * offset, moving one view to the left.
     */
    public void showLeft() {
        DefalutLogger.getInstance().OnInfo("---showLeft--");
        if (mode == MODE_LM && showIndex == INDEX_M) {
            int lw = LeftView.getLayoutParams().width;
            // If the layout was for INDEX_M, scrolling 0 to -lw reveals the left view. If it was
            // for INDEX_L, the middle sat at offset lw and returns to 0.
            if (LeftView.getLeft() < 0) {
                mScroller.startScroll(0, 0, -lw, 0, changeDurationMillisecond);
            } else {
                mScroller.startScroll(lw, 0, -lw, 0, changeDurationMillisecond);
            }
            showIndex = INDEX_L;
        } else if (mode == MODE_MR && showIndex == INDEX_R) {
            int rw = RightView.getLayoutParams().width;
            // A negative middle left means the layout was for INDEX_R, so the right view is at 0
            // and the middle at -rw. Otherwise the right view sits at rw and the middle at 0.
            if (MiddleView.getLeft() < 0) {
                mScroller.startScroll(0, 0, -rw, 0, changeDurationMillisecond);
            } else {
                mScroller.startScroll(rw, 0, -rw, 0, changeDurationMillisecond);
            }
            showIndex = INDEX_M;
        } else if (mode == MODE_LMR) {
            if (LeftView.getLeft() == 0 && showIndex == INDEX_M) {
                mScroller.startScroll(LeftView.getLayoutParams().width, 0, -LeftView.getLayoutParams().width, 0,
                        changeDurationMillisecond);
                showIndex = INDEX_L;
            } else if (LeftView.getLeft() == 0 && showIndex == INDEX_R) {
                mScroller
                        .startScroll(LeftView.getLayoutParams().width + RightView.getLayoutParams().width, 0, -RightView.getLayoutParams().width, 0, changeDurationMillisecond);
                showIndex = INDEX_M;
            } else if (MiddleView.getLeft() == 0 && showIndex == INDEX_M) {
                mScroller.startScroll(0, 0, -LeftView.getLayoutParams().width, 0, changeDurationMillisecond);
                showIndex = INDEX_L;
            } else if (MiddleView.getLeft() == 0 && showIndex == INDEX_R) {
                mScroller.startScroll(RightView.getLayoutParams().width, 0, -RightView.getLayoutParams().width, 0,
                        changeDurationMillisecond);
                showIndex = INDEX_M;
            } else if (RightView.getRight() == mScreenW && showIndex == INDEX_R) {
                mScroller.startScroll(0, 0, -RightView.getLayoutParams().width, 0, changeDurationMillisecond);
                showIndex = INDEX_M;
            } else if (RightView.getRight() == mScreenW && showIndex == INDEX_M) {
                // From M at -rw to L at -rw minus the left view's laid-out width, e.g. -200 to
                // -500 with lw=300.
                mScroller.startScroll(-RightView.getLayoutParams().width, 0, -LeftView.getWidth(), 0, changeDurationMillisecond);
                showIndex = INDEX_L;
            }
        }
        this.invalidate();
    }

    // 保存状态

    private static class SildeSavedState extends BaseSavedState {


        /**
         * Both are written as one int array in the order index, model, and the Parcel constructor
         * reads them back in that order.
         */
        private int index;
        private int model;

        public SildeSavedState(Parcelable superState, int index, int model) {
            super(superState);
            this.index = index;
            this.model = model;
        }

        public SildeSavedState(Parcel in) {
            super(in);
            int values[] = new int[2];
            // readIntArray fills an array that is already sized, so its length has to match the
            // two values written.
            in.readIntArray(values);
            model = values[1];
            index = values[0];
            DefalutLogger.getInstance().OnInfo("ara=" + values);

        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeIntArray(new int[]{index, model});
            DefalutLogger.getInstance().OnInfo("sidlemenu write =======");
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getModel() {
            return model;
        }

        public void setModel(int model) {
            this.model = model;
        }

        /**
         * Parcelable needs this static CREATOR so the framework can rebuild the state from a
         * Parcel.
         */
        public static final Parcelable.Creator<SildeSavedState> CREATOR = new Parcelable.Creator<SildeSavedState>() {
            @Override
            public SildeSavedState createFromParcel(Parcel in) {
                return new SildeSavedState(in);
            }

            @Override
            public SildeSavedState[] newArray(int size) {
                return new SildeSavedState[size];
            }
        };


    }

    /**
     * Wraps the base view state together with the shown index and the mode.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        DefalutLogger.getInstance().OnInfo("sidlemenu onSaveInstanceState =======");
        return new SildeSavedState(super.onSaveInstanceState(), this.showIndex, this.mode);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the object made by onSaveInstanceState, since any other Parcelable fails this
        // cast. Mode and index are only assigned here, so they take effect at the next layout.
        SildeSavedState ss = (SildeSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        this.mode = ss.getModel();
        this.showIndex = ss.getIndex();
        DefalutLogger.getInstance().OnInfo("sidlemenu onRestoreInstanceState =======");
    }

}
