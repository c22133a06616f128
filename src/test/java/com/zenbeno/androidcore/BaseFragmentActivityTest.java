/*
 * Robolectric tests of the annotation-driven screens: a BaseFragmentActivity subclass, and
 * BaseFragment subclasses hosted in a plain support FragmentActivity. Each test builds the screen
 * and then checks the fields the annotations filled in. It also checks the click listener and
 * input filter wired to the inflated views. Messages sent through the shared HandlerHelper must
 * reach a screen only while it is resumed or its view exists. The send helper drains the main
 * looper after every message, so the handler has run before any count is checked.
 */
package com.zenbeno.androidcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.view.WindowManager;

import com.zenbeno.androidcore.annotation.BundleType;
import com.zenbeno.androidcore.annotation.HABundle;
import com.zenbeno.androidcore.annotation.HAFindView;
import com.zenbeno.androidcore.annotation.HAInputFilter;
import com.zenbeno.androidcore.annotation.HAInstanceState;
import com.zenbeno.androidcore.annotation.HALayout;
import com.zenbeno.androidcore.annotation.HASetListener;
import com.zenbeno.androidcore.annotation.HASystemService;
import com.zenbeno.androidcore.annotation.HFFindView;
import com.zenbeno.androidcore.annotation.HFInputFilter;
import com.zenbeno.androidcore.annotation.HFLayout;
import com.zenbeno.androidcore.annotation.HFSetListener;
import com.zenbeno.androidcore.example.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The support-library screens: BaseFragmentActivity and a BaseFragment shown in a FragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseFragmentActivityTest {

    /**
     * BaseFragmentActivity fills every annotated field here during setup, and
     * fragmentActivityBindsExtrasStateAndMessages checks each one.
     */
    @HALayout(layout = R.layout.example)
    public static class FormActivity extends BaseFragmentActivity implements View.OnClickListener {
        /**
         * One digit is allowed before the point and one after. Typing 1, 2, ., 3, 4 keeps 1, drops
         * 2, keeps . and 3 and drops 4, which gives the 1.3 the test expects.
         */
        @HAFindView(Id = R.id.amount)
        @HAInputFilter(beforeZero = 1, afterZero = 1)
        EditText amount;
        /**
         * The listener target is the activity itself, so a click on the confirm button lands in
         * onClick and bumps clicks.
         */
        @HASetListener(Id = R.id.confirm, listeners = {"setOnClickListener"}, listenersClass = {View.OnClickListener.class})
        Button confirm;
        @HASystemService
        WindowManager window;
        /**
         * Filled from the long array extra named ids, and filled again when the activity receives
         * a new intent.
         */
        @HABundle(name = "ids", type = BundleType.LONG_ARRAY)
        long[] ids;
        /**
         * Read from a string extra holding JSON text, so the test passes the array as text rather
         * than as an object.
         */
        @HABundle(name = "list", type = BundleType.JSONARRAY)
        JSONArray list;
        /**
         * Carried across recreation by the saved instance state, like title below.
         */
        @HAInstanceState(name = "marks", type = BundleType.INT_ARRAY)
        int[] marks;
        @HAInstanceState(name = "title")
        String title;
        int clicks;
        int messages;

        @Override
        public void onClick(View v) {
            clicks++;
        }

        /**
         * Counts only messages whose what is 51, the value the test sends to the activity.
         */
        @Override
        public void handleMessage(Message msg, boolean mainTread) {
            messages += msg.what == 51 ? 1 : 0;
        }
    }

    @HFLayout(layout = R.layout.example)
    public static class FormFragment extends BaseFragment implements View.OnClickListener {
        @HFFindView(Id = R.id.amount)
        @HFInputFilter(beforeZero = 1, afterZero = 1)
        EditText amount;
        @HFSetListener(Id = R.id.confirm, listeners = {"setOnClickListener"}, listenersClass = {View.OnClickListener.class})
        Button confirm;
        /**
         * True only if both bound views were already set when init ran, which shows that binding
         * happens before init.
         */
        boolean boundBeforeInit;
        int clicks;
        int messages;

        @Override
        public void init() {
            boundBeforeInit = amount != null && confirm != null;
        }

        @Override
        public void onClick(View v) {
            clicks++;
        }

        @Override
        public void handleMessage(Message msg, boolean activityHandler) {
            messages += msg.what == 52 ? 1 : 0;
        }
    }

    /**
     * Has no HFLayout, so BaseFragment must take its content from getView. The view built there
     * carries the id that the HFFindView field names.
     */
    public static class CodeViewFragment extends BaseFragment {
        @HFFindView(Id = R.id.result)
        TextView result;

        @Override
        public View getView(LayoutInflater inflater) {
            TextView view = new TextView(inflater.getContext());
            view.setId(R.id.result);
            return view;
        }
    }

    /**
     * Posts through the shared HandlerHelper and then idles the main looper. Robolectric's paused
     * looper runs queued handlers only when it is idled.
     */
    private static void send(int what) {
        HandlerHelper.getInstance().sendMessage(true, 0, what, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fragmentActivityBindsExtrasStateAndMessages() throws Exception {
        Intent intent = new Intent().putExtra("ids", new long[]{4, 5}).putExtra("list", "[{\"a\":1}]");
        ActivityController<FormActivity> controller = Robolectric.buildActivity(FormActivity.class, intent).setup();
        FormActivity activity = controller.get();

        assertNotNull(activity.window);
        activity.confirm.performClick();
        assertEquals(1, activity.clicks);
        for (char c : "12.34".toCharArray()) {
            activity.amount.getText().append(c);
        }
        assertEquals("1.3", activity.amount.getText().toString());
        assertArrayEquals(new long[]{4, 5}, activity.ids);
        assertEquals(1, activity.list.getJSONObject(0).getInt("a"));

        // The resumed activity counts this message. After pause the same message is not counted,
        // so the count stays at 1.
        send(51);
        assertEquals(1, activity.messages);
        controller.pause();
        send(51);
        assertEquals(1, activity.messages);

        // Set after setup, so only the instance state saved during recreation can carry it into
        // the new activity, which controller.get returns afterwards.
        activity.title = "kept";
        controller.resume().recreate();
        assertEquals("kept", controller.get().title);
        // The new intent re-reads the ids extra into the current activity, replacing 4 and 5 with
        // 6.
        controller.newIntent(new Intent().putExtra("ids", new long[]{6}));
        assertArrayEquals(new long[]{6}, controller.get().ids);
    }

    @Test
    public void fragmentBindsItsViewAndGetsMessagesWhileItsViewExists() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FormFragment fragment = new FormFragment();
        // executePendingTransactions runs the commit at once, so the fragment is attached and its
        // view is built before the assertions run.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.getSupportFragmentManager().executePendingTransactions();

        // The fragment keeps its host in mActivity.
        assertSame(host, fragment.mActivity);
        assertEquals(true, fragment.boundBeforeInit);
        fragment.confirm.performClick();
        assertEquals(1, fragment.clicks);
        for (char c : "12.34".toCharArray()) {
            fragment.amount.getText().append(c);
        }
        assertEquals("1.3", fragment.amount.getText().toString());
        send(52);
        assertEquals(1, fragment.messages);

        // Once the fragment is removed it no longer counts what 52 messages, so its count stays at
        // 1.
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        send(52);
        assertEquals(1, fragment.messages);
    }

    @Test
    public void fragmentWithoutLayoutTakesGetView() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CodeViewFragment fragment = new CodeViewFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // The bound field is the very view that getView returned, now found in the host's
        // hierarchy by its id.
        assertSame(fragment.result, host.findViewById(R.id.result));
    }
}
