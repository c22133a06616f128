/*
 * Robolectric tests that pin down what BaseActivity does for a subclass. FormActivity exercises
 * the layout, view, listener, filter, system service, global text and saved-state annotations.
 * CodeViewActivity supplies its content from getView instead of a layout. ExtrasActivity has one
 * HABundle field for each BundleType. Each test builds an activity through Robolectric's
 * controller, drives its lifecycle and checks the fields, views and counters that result.
 */
package com.zenbeno.androidcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbeno.androidcore.annotation.BundleType;
import com.zenbeno.androidcore.annotation.HABundle;
import com.zenbeno.androidcore.annotation.HAFindView;
import com.zenbeno.androidcore.annotation.HAInputFilter;
import com.zenbeno.androidcore.annotation.HAInstanceState;
import com.zenbeno.androidcore.annotation.HALayout;
import com.zenbeno.androidcore.annotation.HASetListener;
import com.zenbeno.androidcore.annotation.HASetTextViewValue;
import com.zenbeno.androidcore.annotation.HASystemService;
import com.zenbeno.androidcore.cache.GlobalDataHelper;
import com.zenbeno.androidcore.example.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Uses the example layout, so the R.id values come from the example module's R.
     */
    @HALayout(layout = R.layout.example)
    public static class FormActivity extends BaseActivity implements View.OnClickListener {
        /**
         * With limits 2 and 1, this field gets the decimal filter the first test types into.
         */
        @HAFindView(Id = R.id.amount)
        @HAInputFilter(beforeZero = 2, afterZero = 1)
        EditText amount;
        @HASetListener(Id = R.id.confirm, listeners = {"setOnClickListener"}, listenersClass = {View.OnClickListener.class})
        View confirm;
        /**
         * The test puts user as Ann in GlobalDataHelper, so this view is expected to show Ann
         * rather than nobody.
         */
        @HAFindView(Id = R.id.greeting)
        @HASetTextViewValue(key = "user", value = "nobody")
        TextView greeting;
        /**
         * There is no global entry named absent, so the test expects the literal value instead.
         */
        @HAFindView(Id = R.id.result)
        @HASetTextViewValue(key = "absent", value = "literal")
        TextView result;
        /**
         * No name is given, so only the field's type can select the service; the test expects it
         * to be non-null.
         */
        @HASystemService
        AudioManager audio;
        /**
         * android.R.id.text1 is not in the layout, so the test expects the initial value to be
         * kept rather than replaced.
         */
        @HAFindView(Id = android.R.id.text1)
        Object missing = "kept";
        /**
         * This field and the two below are set in the recreation test and expected back in the new
         * instance.
         */
        @HAInstanceState(name = "count", type = BundleType.INT)
        int count;
        @HAInstanceState(name = "names", type = BundleType.STRING_ARRAY)
        String[] names;
        @HAInstanceState(name = "json", type = BundleType.JSONOBJECT)
        JSONObject json;
        /**
         * Set in init to record whether the annotated views were already bound by then.
         */
        boolean boundBeforeInit;
        int clicks;
        int messages;

        @Override
        protected void init() {
            boundBeforeInit = amount != null && confirm != null;
        }

        @Override
        public void onClick(View v) {
            clicks++;
        }

        @Override
        public void handleMessage(Message msg, boolean isHandleByUIThread) {
            // Counts only what 42 delivered on the UI thread, so other messages sent through the
            // singleton are ignored.
            if (msg.what == 42 && isHandleByUIThread) {
                messages++;
            }
        }
    }

    /**
     * Has no HALayout, so getView's TextView becomes the whole content, and HAFindView must still
     * find it by id.
     */
    public static class CodeViewActivity extends BaseActivity {
        @HAFindView(Id = R.id.result)
        TextView result;

        @Override
        protected View getView() {
            TextView view = new TextView(this);
            // The id is what lets both HAFindView and findViewById locate this view.
            view.setId(R.id.result);
            return view;
        }
    }

    public static class ExtrasActivity extends BaseActivity {
        /**
         * Each field's type in the annotation selects how its extra is read, one field per
         * BundleType constant.
         */
        @HABundle(name = "bundle", type = BundleType.BUNDLE) Bundle bundle;
        @HABundle(name = "z", type = BundleType.BOOLEAN) boolean z;
        @HABundle(name = "zs", type = BundleType.BOOLEAN_ARRAY) boolean[] zs;
        @HABundle(name = "b", type = BundleType.BYTE) byte b;
        @HABundle(name = "bs", type = BundleType.BYTE_ARRAY) byte[] bs;
        @HABundle(name = "c", type = BundleType.CHAR) char c;
        @HABundle(name = "cs", type = BundleType.CHAR_ARRAY) char[] cs;
        @HABundle(name = "d", type = BundleType.DOUBLE) double d;
        @HABundle(name = "ds", type = BundleType.DOUBLE_ARRAY) double[] ds;
        @HABundle(name = "f", type = BundleType.FLOAT) float f;
        @HABundle(name = "fs", type = BundleType.FLOAT_ARRAY) float[] fs;
        @HABundle(name = "i", type = BundleType.INT) int i;
        @HABundle(name = "is", type = BundleType.INT_ARRAY) int[] is;
        @HABundle(name = "l", type = BundleType.LONG) long l;
        @HABundle(name = "ls", type = BundleType.LONG_ARRAY) long[] ls;
        @HABundle(name = "s", type = BundleType.SHORT) short s;
        @HABundle(name = "ss", type = BundleType.SHOR_ARRAY) short[] ss;
        /**
         * No type is given here, and the test expects the extra to be read as a string.
         */
        @HABundle(name = "text") String text;
        @HABundle(name = "texts", type = BundleType.STRING_ARRAY) String[] texts;
        /**
         * The JSON fields arrive as strings in the intent, and the test expects them parsed into
         * objects.
         */
        @HABundle(name = "object", type = BundleType.JSONOBJECT) JSONObject object;
        @HABundle(name = "array", type = BundleType.JSONARRAY) JSONArray array;
    }

    @Test
    public void annotatedScreenBindsViewsListenersFilterServicesAndText() {
        // Set before the build, so the value is in GlobalDataHelper when the view text is filled
        // during setup.
        GlobalDataHelper.getInstance().putString("user", "Ann");
        FormActivity activity = Robolectric.buildActivity(FormActivity.class).setup().get();

        assertTrue(activity.boundBeforeInit);
        assertEquals("Ann", activity.greeting.getText().toString());
        assertEquals("literal", activity.result.getText().toString());
        assertNotNull(activity.audio);
        // missing's view id is absent, so the field is expected to keep kept.
        assertEquals("kept", activity.missing);
        activity.confirm.performClick();
        assertEquals(1, activity.clicks);
        // Appending one character at a time makes each character a separate filter call.
        for (char c : "123.45".toCharArray()) {
            activity.amount.getText().append(c);
        }
        // Trace: 1 and 12 pass, 123 has 3 before the point and is refused, 12. and 12.4 pass, and
        // 12.45 has 2 after the point and is refused.
        assertEquals("12.4", activity.amount.getText().toString());
        // A second point is refused, and so is a deletion that leaves too many digits before it.
        activity.amount.getText().append('.');
        // Deleting the point would leave 124 with three digits and no point, so the filter puts
        // the removed point back.
        activity.amount.getText().delete(2, 3);
        assertEquals("12.4", activity.amount.getText().toString());
    }

    @Test
    public void contentFromGetViewWithoutLayout() {
        CodeViewActivity activity = Robolectric.buildActivity(CodeViewActivity.class).setup().get();
        assertNotNull(activity.result);
        // Same instance, so the bound field is the view in the hierarchy.
        assertSame(activity.result, activity.findViewById(R.id.result));
    }

    @Test
    public void launchExtrasFillFieldsOfEveryTypeAndNewIntentsUpdateThem() throws Exception {
        Bundle inner = new Bundle();
        // The JSON values are added as strings, while every other extra uses its native putExtra
        // overload.
        Intent intent = new Intent().putExtra("bundle", inner).putExtra("z", true)
                .putExtra("zs", new boolean[]{true}).putExtra("b", (byte) 2).putExtra("bs", new byte[]{3})
                .putExtra("c", 'c').putExtra("cs", new char[]{'d'}).putExtra("d", 1.5).putExtra("ds", new double[]{2.5})
                .putExtra("f", 3.5f).putExtra("fs", new float[]{4.5f}).putExtra("i", 5).putExtra("is", new int[]{6})
                .putExtra("l", 7L).putExtra("ls", new long[]{8}).putExtra("s", (short) 9).putExtra("ss", new short[]{10})
                .putExtra("text", "t").putExtra("texts", new String[]{"u"})
                .putExtra("object", "{\"a\":1}").putExtra("array", "[1,2]");
        ActivityController<ExtrasActivity> controller = Robolectric.buildActivity(ExtrasActivity.class, intent).setup();
        ExtrasActivity a = controller.get();

        // The test expects the nested Bundle to be the very object put on the intent.
        assertSame(inner, a.bundle);
        assertTrue(a.z && a.zs[0]);
        assertEquals(2, a.b);
        assertEquals(3, a.bs[0]);
        assertEquals('c', a.c);
        assertEquals('d', a.cs[0]);
        // A delta of 0 requires an exact match, and 1.5, 2.5, 3.5 and 4.5 are exact in binary.
        assertEquals(1.5, a.d, 0);
        assertEquals(2.5, a.ds[0], 0);
        assertEquals(3.5f, a.f, 0);
        assertEquals(4.5f, a.fs[0], 0);
        assertEquals(5, a.i);
        assertArrayEquals(new int[]{6}, a.is);
        assertEquals(7L, a.l);
        assertArrayEquals(new long[]{8}, a.ls);
        assertEquals(9, a.s);
        assertEquals(10, a.ss[0]);
        assertEquals("t", a.text);
        assertArrayEquals(new String[]{"u"}, a.texts);
        assertEquals(1, a.object.getInt("a"));
        assertEquals(2, a.array.length());

        // A new intent overwrites what it carries; a bad JSON text and absent keys keep the old values.
        controller.newIntent(new Intent().putExtra("i", 11).putExtra("object", "not json"));
        // a is the same object as before: newIntent updates the running activity rather than
        // building a new one, so its fields show the change.
        assertEquals(11, a.i);
        assertEquals(1, a.object.getInt("a"));
        assertEquals("t", a.text);
    }

    @Test
    public void savedStateAndGlobalDataComeBackAfterRecreation() throws Exception {
        ActivityController<FormActivity> controller = Robolectric.buildActivity(FormActivity.class).setup();
        // The fields are set directly, and only the save step during recreate reads them.
        controller.get().count = 7;
        controller.get().names = new String[]{"x", "y"};
        controller.get().json = new JSONObject("{\"k\":\"v\"}");
        // recreate saves state, destroys the activity and builds a new instance, so
        // controller.get() now returns a different object.
        controller.recreate();
        FormActivity recreated = controller.get();
        assertEquals(7, recreated.count);
        assertArrayEquals(new String[]{"x", "y"}, recreated.names);
        assertEquals("v", recreated.json.getString("k"));

        // Second part: the global value is saved into the same Bundle, then changed, so the
        // restore must bring back saved.
        GlobalDataHelper.getInstance().putString("user", "saved");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        GlobalDataHelper.getInstance().putString("user", "changed");
        // setup(state) hands the Bundle to a fresh activity as its saved state, and the test
        // expects the restore to happen before the view text is filled.
        FormActivity restored = Robolectric.buildActivity(FormActivity.class).setup(state).get();
        assertEquals("saved", restored.greeting.getText().toString());
        // count comes back from the same Bundle, so field state and global data share it.
        assertEquals(7, restored.count);
    }

    @Test
    public void messagesReachTheResumedActivityOnceAndNotWhilePaused() throws Exception {
        ActivityController<FormActivity> controller = Robolectric.buildActivity(FormActivity.class).setup();
        FormActivity activity = controller.get();
        // Delay 0 posts to the main looper, and nothing is delivered until the idle call below
        // runs it.
        HandlerHelper.getInstance().sendMessage(true, 0, 42, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.messages);

        // The test expects no delivery while the activity is paused, so the count stays 1.
        controller.pause();
        HandlerHelper.getInstance().sendMessage(true, 0, 42, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.messages);

        // Resuming brings deliveries back, and the count reaching exactly 2 shows one call per
        // message.
        controller.resume();
        HandlerHelper.getInstance().sendMessage(true, 0, 42, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.messages);
        // Paused again before the background part, so only the listener below is expected to act.
        controller.pause();

        final CountDownLatch background = new CountDownLatch(1);
        HandlerHelper.HandlerListener listener = new HandlerHelper.HandlerListener() {
            @Override
            public void handleMessage(Message msg, boolean isHandleByUIThread) {
                // Counts down only for what 43 delivered with the false flag on a thread other
                // than the main looper's.
                if (msg.what == 43 && !isHandleByUIThread && Looper.myLooper() != Looper.getMainLooper()) {
                    background.countDown();
                }
            }
        };
        HandlerHelper.getInstance().addHandleListener(listener);
        // Delivered on the worker after 10 ms, independently of the main looper, so no idle call
        // is needed; await waits up to five seconds.
        HandlerHelper.getInstance().sendMessage(false, 10, 43, null);
        assertTrue(background.await(5, TimeUnit.SECONDS));
        // Without this call the listener would stay registered on the singleton and receive later
        // messages.
        HandlerHelper.getInstance().removeHandleListener(listener);
    }

    @Test
    public void applicationInstanceIsTheRunningApplication() {
        // getInstance is expected to return the same object Robolectric created as the
        // application.
        assertSame(RuntimeEnvironment.getApplication(), BaseApplication.getInstance());
    }
}
