/*
 * Robolectric tests for SildeMenu, run inside a real activity with left, middle and right panes of
 * widths 100, screen and 150. Each test drives the menu through showLeft/showRight, setMode, touch
 * events or a save/restore cycle, then forces a layout and compares the panes' bounds as a string.
 * Because every check is against fixed numbers built from the screen width, a change to pane
 * placement shows up as a string mismatch.
 */
package com.zenbeno.androidcore.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SildeMenuTest {

    private Activity activity;
    private SildeMenu menu;
    private View left;
    private View middle;
    private View right;
    /**
     * Display width in pixels; every expected middle and right bound is derived from it.
     */
    private int screen;

    @Before
    public void addPanes() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = activity.getWindowManager().getDefaultDisplay().getWidth();
        menu = new SildeMenu(activity);
        left = new View(activity);
        middle = new View(activity);
        right = new View(activity);
        menu.addRightChildren(right, new LayoutParams(150, LayoutParams.MATCH_PARENT));
        menu.addMidleChildren(middle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menu.addLeftChildren(left, new LayoutParams(100, LayoutParams.MATCH_PARENT));
        activity.setContentView(menu);
    }

    /**
     * Forces a measure and layout at exactly screen by 400, then returns each pane's horizontal
     * bounds as "left..right", in left, middle, right order.
     */
    private String layout() {
        menu.requestLayout();
        menu.measure(View.MeasureSpec.makeMeasureSpec(screen, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, screen, 400);
        return left.getLeft() + ".." + left.getRight() + " " + middle.getLeft() + ".." + middle.getRight() + " "
                + right.getLeft() + ".." + right.getRight();
    }

    @Test
    public void panesAreLaidOutPerModeAndIndexAndShowCallsSwitchTheIndex() {
        int w = screen;
        // Before any show call the left pane sits just off-screen at -100..0 and the right pane
        // gets no width.
        assertEquals("-100..0 0.." + w + " 0..0", layout());
        menu.showLeft();
        assertEquals(SildeMenu.INDEX_L, menu.getShowIndex());
        // Showing the left pane shifts the left and middle panes right by the left width of 100.
        assertEquals("0..100 100.." + (w + 100) + " 0..0", layout());
        // showRight from INDEX_L goes back one step to INDEX_M, not straight to INDEX_R.
        menu.showRight();
        assertEquals(SildeMenu.INDEX_M, menu.getShowIndex());
        // The sleep lets the scroll animation finish before computeScroll applies it, so the
        // middle pane's on-screen position (bounds minus scrollX) is checked as 0..w.
        SystemClock.sleep(1000);
        menu.computeScroll();
        assertEquals(0, middle.getLeft() - menu.getScrollX());
        assertEquals(w, middle.getRight() - menu.getScrollX());

        menu.setMode(SildeMenu.MODE_MR);
        assertEquals("0..100 0.." + w + " " + w + ".." + (w + 150), layout());
        menu.showRight();
        assertEquals(SildeMenu.INDEX_R, menu.getShowIndex());
        // Showing the right pane in MODE_MR shifts the middle and right panes left by the right
        // width of 150.
        assertEquals("0..100 -150.." + (w - 150) + " " + (w - 150) + ".." + w, layout());
        menu.showLeft();
        assertEquals(SildeMenu.INDEX_M, menu.getShowIndex());

        menu.setMode(SildeMenu.MODE_LMR);
        assertEquals("-100..0 0.." + w + " " + w + ".." + (w + 150), layout());
        menu.showRight();
        assertEquals(SildeMenu.INDEX_R, menu.getShowIndex());
        menu.showLeft();
        assertEquals(SildeMenu.INDEX_M, menu.getShowIndex());
        menu.showRight();
        // In MODE_LMR with INDEX_R shown, all three panes shift left by 150, so the left pane
        // moves from -100..0 to -250..-150.
        assertEquals("-250..-150 -150.." + (w - 150) + " " + (w - 150) + ".." + w, layout());
        menu.showLeft();
        assertEquals(SildeMenu.INDEX_M, menu.getShowIndex());
        menu.showLeft();
        assertEquals(SildeMenu.INDEX_L, menu.getShowIndex());
        // Two showLeft calls step from INDEX_R through INDEX_M to INDEX_L, shifting everything
        // right by 100 from the base layout.
        assertEquals("0..100 100.." + (w + 100) + " " + (w + 100) + ".." + (w + 250), layout());
    }

    @Test
    public void aFastFlingSwitchesPanesOnlyWhenTouchIsOn() {
        layout();
        long t = SystemClock.uptimeMillis();
        for (boolean byTouch : new boolean[]{false, true}) {
            menu.setChangeByTouch(byTouch);
            // A 200 px rightward drag over 40 ms makes a fast fling; with touch switching off the
            // index stays at INDEX_M, so the second pass still starts from INDEX_M.
            menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
            menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 10, 0));
            menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 250, 10, 0));
            menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 250, 10, 0));
            assertEquals(byTouch ? SildeMenu.INDEX_L : SildeMenu.INDEX_M, menu.getShowIndex());
            // Each pass gets a fresh down time so the two gestures are not read as one.
            t += 1000;
        }
    }

    @Test
    public void modeAndIndexSurviveSaveAndRestore() {
        // saveHierarchyState keys saved states by view id, so without an id nothing would be
        // saved.
        menu.setId(7);
        menu.setMode(SildeMenu.MODE_MR);
        menu.setShowIndex(SildeMenu.INDEX_R);
        SparseArray<Parcelable> states = new SparseArray<Parcelable>();
        menu.saveHierarchyState(states);
        Bundle bundle = new Bundle();
        bundle.putSparseParcelableArray("views", states);
        // Writing to and reading back from a Parcel checks real serialization rather than handing
        // back the same state object.
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        read.setClassLoader(SildeMenu.class.getClassLoader());

        // The state is changed after saving so the asserts can only pass if restore brings back
        // MODE_MR and INDEX_R.
        menu.setMode(SildeMenu.MODE_LM);
        menu.setShowIndex(SildeMenu.INDEX_M);
        menu.restoreHierarchyState(read.<Parcelable>getSparseParcelableArray("views"));
        assertEquals(SildeMenu.INDEX_R, menu.getShowIndex());
        assertEquals("0..0 -150.." + (screen - 150) + " " + (screen - 150) + ".." + screen, layout());
    }
}
