/*
 * A Robolectric test that drives ExampleActivity end to end and prints each child of its root
 * layout as id name and text, without asserting anything. The order of steps matters. The field is
 * filled before the click, so the result shows the filtered amount. The message is queued on the
 * main looper, and that looper must be idled before the screen is read.
 */
package com.zenbeno.androidcore.example;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbeno.androidcore.HandlerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the example under Robolectric, the Android host here, and prints its screen: the activity
 * launched with an extra, a number typed into the field, the button clicked, a message sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void start() {
        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_NAME, "Robolectric");
        // setup() runs create, start and resume, so the activity is in front when the message is
        // delivered.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        EditText amount = activity.findViewById(R.id.amount);
        // Typed key by key: the decimal filter refuses the third digit after the point.
        for (char c : "1234.567".toCharArray()) {
            amount.getText().append(c);
        }
        // The click copies the field's text into result, and that text is 1234.56 after the 7 was
        // refused.
        activity.findViewById(R.id.confirm).performClick();
        // A true flag with delay 0 posts to the main looper, and what 1 and the obj text form the
        // message line.
        HandlerHelper.getInstance().sendMessage(true, 0, 1, "sent through HandlerHelper");
        // Runs the posted delivery now; without this call the message view would still be
        // unchanged when printed.
        ShadowLooper.idleMainLooper();

        // Expects every child of greeting's parent to be a TextView with an id, because the cast
        // and the id lookup below need both.
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.greeting).getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            View view = screen.getChildAt(i);
            System.out.println(activity.getResources().getResourceEntryName(view.getId()) + ": "
                    + ((TextView) view).getText());
        }
    }
}
