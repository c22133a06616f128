/*
 * Shows a greeting for the name passed at launch, copies the filtered amount into the result view
 * when the button is clicked, and writes each HandlerHelper message it receives into the message
 * view. The tests show that the annotated fields are filled before init runs, so init can read
 * name and greeting. onClick and handleMessage are the two callbacks the base class routes to this
 * screen.
 */
package com.zenbeno.androidcore.example;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbeno.androidcore.BaseActivity;
import com.zenbeno.androidcore.annotation.HABundle;
import com.zenbeno.androidcore.annotation.HAFindView;
import com.zenbeno.androidcore.annotation.HAInputFilter;
import com.zenbeno.androidcore.annotation.HALayout;
import com.zenbeno.androidcore.annotation.HASetListener;

/**
 * A screen built by the library: its layout, views, click listener, decimal filter and launch
 * extra come from annotations; HandlerHelper messages are shown while it is in front.
 */
@HALayout(layout = R.layout.example)
public class ExampleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key of the launch extra read into name; ExampleLauncher puts its value on the intent under
     * this key.
     */
    public static final String EXTRA_NAME = "name";

    @HABundle(name = EXTRA_NAME)
    private String name;

    @HAFindView(Id = R.id.greeting)
    private TextView greeting;

    @HAFindView(Id = R.id.amount)
    @HAInputFilter(beforeZero = 4, afterZero = 2)
    private EditText amount;

    /**
     * This activity is the listener passed to setOnClickListener, which is why it implements
     * View.OnClickListener.
     */
    @HASetListener(Id = R.id.confirm, listeners = {"setOnClickListener"}, listenersClass = {View.OnClickListener.class})
    private Button confirm;

    @HAFindView(Id = R.id.result)
    private TextView result;

    @HAFindView(Id = R.id.message)
    private TextView message;

    @Override
    protected void init() {
        // If name is left unfilled it stays null, and string concatenation then shows the word
        // null.
        greeting.setText("Hello, " + name);
    }

    @Override
    public void onClick(View v) {
        result.setText("Amount: " + amount.getText());
    }

    @Override
    public void handleMessage(Message msg, boolean isHandleByUIThread) {
        // A null obj prints as null, and each delivery replaces the text of the one before.
        message.setText("Message " + msg.what + ": " + msg.obj);
    }
}
