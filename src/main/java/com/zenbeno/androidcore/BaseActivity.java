/*
 * Base activity that fills annotated fields of its subclass by reflection. onCreate restores the
 * shared GlobalDataHelper store and @HAInstanceState fields from the saved bundle, then sets the
 * content view from getView() or the class's HALayout, then copies intent extras into @HABundle
 * fields, registers with HandlerHelper and finally calls init(). Every setContentView overload
 * runs the view binding step afterward, so views, listeners, input filters, system services and
 * preset texts are ready before init(). On save, the same @HAInstanceState names are written back,
 * so the save and restore paths must agree on names and types. The activity registers with
 * HandlerHelper on create and resume and unregisters on pause and destroy.
 */
package com.zenbeno.androidcore;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbeno.androidcore.annotation.HABundle;
import com.zenbeno.androidcore.annotation.HAFindView;
import com.zenbeno.androidcore.annotation.HAInputFilter;
import com.zenbeno.androidcore.annotation.HAInstanceState;
import com.zenbeno.androidcore.annotation.HALayout;
import com.zenbeno.androidcore.annotation.HASetListener;
import com.zenbeno.androidcore.annotation.HASetTextViewValue;
import com.zenbeno.androidcore.annotation.HASystemService;
import com.zenbeno.androidcore.cache.GlobalDataHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zenbeno.androidcore.util.CommHelper;
import com.zenbeno.androidcore.util.DecimalDigitsInputFilter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends Activity implements HandlerHelper.HandlerListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, which is why this comes
        // before handleSetContentView below. The orientation is then fixed to portrait for every
        // subclass.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The global store is restored before the content view is set because the
        // HASetTextViewValue binding during setContentView reads keys from it.
        GlobalDataHelper.getInstance().onRestoreInstanceState(savedInstanceState);
        // Restored fields are in place before the layout is bound and before init(), so subclasses
        // can rely on them there.
        handleRestoreInstanceState(savedInstanceState);
        handleSetContentView();
        // getExtras() may be null, for example when the intent carries no extras; handleCreate
        // then returns without changing any field.
        handleCreate(getIntent().getExtras());
        // After registration, HandlerHelper can deliver messages to handleMessage while the
        // activity is created or resumed.
        HandlerHelper.getInstance().addHandleListener(this);
        // This runs last, after views are bound and extras and saved state are copied in, so
        // subclass setup can use all injected fields.
        init();
    }

    /**
     * Empty hook for subclasses. onCreate calls it once, after all reflection-based injection has
     * run.
     */
    protected void init() {
    }

    @Override
    protected void onPause() {
        // Unregistering before the pause stops messages reaching a paused activity; onResume
        // registers it again.
        HandlerHelper.getInstance().removeHandleListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also unregistered here, for the case where destruction does not go through onPause
        // first.
        HandlerHelper.getInstance().removeHandleListener(this);
    }

    @Override
    protected void onResume() {
        HandlerHelper.getInstance().addHandleListener(this);
        super.onResume();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Calling super first means the views exist when handleViews looks them up with
        // findViewById. The same holds for the other two overloads.
        super.setContentView(layoutResID);
        handleViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        handleViews();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        handleViews();
    }

    /**
     * The default ignores every message; subclasses override it to react to HandlerHelper
     * messages. The flag is passed through as HandlerHelper provides it.
     */
    @Override
    public void handleMessage(Message msg, boolean isHandleByUIThread) {
    }

    /**
     * For each field, the order of steps matters: HAFindView and HASetListener store the view
     * first, because the input filter and text value steps read the field and would otherwise find
     * null.
     */
    private void handleViews() {
        List<Field> fieldList = new ArrayList<>();
        CommHelper.getField(fieldList, this.getClass());
        for (Field field : fieldList) {
            // This lets private fields be read and written by the steps below.
            field.setAccessible(true);
            handleFindView(field);
            handleSetViewListener(field);
            handleEditeTextFilter(field);
            handleSystemService(field);
            handleTextViewSetValue(field);
        }
    }

    /**
     * The stored global string wins over the annotation's fixed value. For example, if the key is
     * present, its string is shown; otherwise value() is used. A field that is still null, because
     * no view was found, throws here, the exception is printed and binding continues.
     */
    private void handleTextViewSetValue(Field field) {
        HASetTextViewValue annotation = CommHelper.getAnnotation(field, HASetTextViewValue.class);
        if (annotation == null) {
            return;
        }
        try {
            TextView textView = (TextView) field.get(this);
            if (GlobalDataHelper.getInstance().containKey(annotation.key())) {
                textView.setText(GlobalDataHelper.getInstance().getString(annotation.key()));
            } else {
                textView.setText(annotation.value());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleSystemService(Field field) {
        HASystemService annotation = CommHelper.getAnnotation(field, HASystemService.class);
        if (annotation == null) {
            return;
        }
        try {
            // isAssignableFrom matches a field declared as WindowManager or any supertype of it,
            // whereas the other branches need the exact class. A field of any other type is left
            // unchanged.
            if (field.getType().isAssignableFrom(WindowManager.class)) {
                field.set(this, getSystemService(WINDOW_SERVICE));
            } else if (field.getType() == ActivityManager.class) {
                field.set(this, getSystemService(ACTIVITY_SERVICE));
            } else if (field.getType() == AlarmManager.class) {
                field.set(this, getSystemService(ALARM_SERVICE));
            } else if (field.getType() == AudioManager.class) {
                field.set(this, getSystemService(AUDIO_SERVICE));
            } else if (field.getType() == DownloadManager.class) {
                field.set(this, getSystemService(DOWNLOAD_SERVICE));
            } else if (field.getType() == NotificationManager.class) {
                field.set(this, getSystemService(NOTIFICATION_SERVICE));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This replaces any filters already set on the view with a single DecimalDigitsInputFilter
     * built from beforeZero() and afterZero().
     */
    private void handleEditeTextFilter(Field field) {
        HAInputFilter annotation = CommHelper.getAnnotation(field, HAInputFilter.class);
        // The type check is exact, so a field declared as a subclass of EditText is skipped.
        if (annotation == null || field.getType() != EditText.class) {
            return;
        }
        try {
            EditText editText = (EditText) field.get(this);
            editText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(annotation.beforeZero(), annotation.afterZero())});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This assigns the view with the annotated Id to the field. Unlike HASetListener, it does not
     * attach any listener.
     */
    private void handleFindView(Field field) {
        HAFindView findView = CommHelper.getAnnotation(field, HAFindView.class);
        if (findView == null) {
            return;
        }
        View tempView = findViewById(findView.Id());
        // When the id is not found in the current layout, the field keeps its previous value
        // instead of being set to null.
        if (tempView == null) {
            return;
        }
        try {
            // If the field's declared type does not accept the found view, set throws and the
            // exception is only printed.
            field.set(this, tempView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This binds the view the same way HAFindView does and then calls the listener setters named
     * in the annotation on that view, passing this activity. The activity must therefore implement
     * each listener interface those setters take.
     */
    private void handleSetViewListener(Field field) {
        HASetListener setListener = CommHelper.getAnnotation(field, HASetListener.class);
        if (setListener == null) {
            return;
        }
        View tempView = findViewById(setListener.Id());
        if (tempView == null) {
            return;
        }
        try {
            // The field is set before the listeners are processed, so it stays bound even if a
            // later setter call fails.
            field.set(this, tempView);
            String[] listeners = setListener.listeners();
            // With no listener names, the annotation acts purely as a view lookup.
            if (listeners == null || listeners.length == 0) {
                return;
            }

            // Invoke each named setter (e.g. setOnClickListener) on the view with this activity
            for (int i = 0; i < listeners.length; i++) {
                // listenersClass() is read at the same index as listeners(), so it needs an entry
                // for each name. A shorter array throws, and the catch below skips the remaining
                // setters.
                Method listenerMethod = CommHelper.getMethod(tempView.getClass(), listeners[i], setListener.listenersClass()[i]);
                // If no matching method is found on the view's class, that setter is skipped and
                // the loop moves on.
                if (listenerMethod != null) {
                    listenerMethod.invoke(tempView, this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleCreate(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        for (Field field : this.getClass().getDeclaredFields()) {
            final HABundle annotation = field.getAnnotation(HABundle.class);
            // The containsKey check keeps primitive fields at their current values when a key is
            // missing, rather than setting them to getInt's 0 or similar defaults.
            if (annotation != null && bundle.containsKey(annotation.name())) {
                try {
                    field.setAccessible(true);
                    // The annotation's type must match the field's Java type, for example INT for
                    // an int field. A mismatch throws, and the per-field catch lets the remaining
                    // fields still be filled.
                    switch (annotation.type()) {
                        case BUNDLE:
                            field.set(this, bundle.getBundle(annotation.name()));
                            break;
                        case BOOLEAN:
                            field.setBoolean(this, bundle.getBoolean(annotation.name(), false));
                            break;
                        case BOOLEAN_ARRAY:
                            field.set(this, bundle.getBooleanArray(annotation.name()));
                            break;
                        case BYTE:
                            field.setByte(this, bundle.getByte(annotation.name()));
                            break;
                        case BYTE_ARRAY:
                            field.set(this, bundle.getByteArray(annotation.name()));
                            break;
                        case CHAR:
                            field.setChar(this, bundle.getChar(annotation.name()));
                            break;
                        case CHAR_ARRAY:
                            field.set(this, bundle.getCharArray(annotation.name()));
                            break;
                        case DOUBLE:
                            field.setDouble(this, bundle.getDouble(annotation.name()));
                            break;
                        case DOUBLE_ARRAY:
                            field.set(this, bundle.getDoubleArray(annotation.name()));
                            break;
                        case FLOAT:
                            field.setFloat(this, bundle.getFloat(annotation.name()));
                            break;
                        case FLOAT_ARRAY:
                            field.set(this, bundle.getFloatArray(annotation.name()));
                            break;
                        case INT:
                            field.setInt(this, bundle.getInt(annotation.name()));
                            break;
                        case INT_ARRAY:
                            field.set(this, bundle.getIntArray(annotation.name()));
                            break;
                        case LONG:
                            field.setLong(this, bundle.getLong(annotation.name()));
                            break;
                        case LONG_ARRAY:
                            field.set(this, bundle.getLongArray(annotation.name()));
                            break;
                        case SHORT:
                            field.setShort(this, bundle.getShort(annotation.name()));
                            break;
                        case SHOR_ARRAY:
                            field.set(this, bundle.getShortArray(annotation.name()));
                            break;
                        case STRING:
                            field.set(this, bundle.getString(annotation.name()));
                            break;
                        case STRING_ARRAY:
                            field.set(this, bundle.getStringArray(annotation.name()));
                            break;
                        case JSONOBJECT:
                            // JSON fields travel as strings and are parsed here. Unparseable text
                            // throws, and the field keeps its old value.
                            field.set(this, new JSONObject(bundle.getString(annotation.name())));
                            break;
                        case JSONARRAY:
                            field.set(this, new JSONArray(bundle.getString(annotation.name())));
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void handleRestoreInstanceState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        for (Field field : this.getClass().getDeclaredFields()) {
            final HAInstanceState annotation = field.getAnnotation(HAInstanceState.class);
            if (annotation != null && bundle.containsKey(annotation.name())) {
                try {
                    field.setAccessible(true);
                    switch (annotation.type()) {
                        case BUNDLE:
                            field.set(this, bundle.getBundle(annotation.name()));
                            break;
                        case BOOLEAN:
                            field.setBoolean(this, bundle.getBoolean(annotation.name(), false));
                            break;
                        case BOOLEAN_ARRAY:
                            field.set(this, bundle.getBooleanArray(annotation.name()));
                            break;
                        case BYTE:
                            field.setByte(this, bundle.getByte(annotation.name()));
                            break;
                        case BYTE_ARRAY:
                            field.set(this, bundle.getByteArray(annotation.name()));
                            break;
                        case CHAR:
                            field.setChar(this, bundle.getChar(annotation.name()));
                            break;
                        case CHAR_ARRAY:
                            field.set(this, bundle.getCharArray(annotation.name()));
                            break;
                        case DOUBLE:
                            field.setDouble(this, bundle.getDouble(annotation.name()));
                            break;
                        case DOUBLE_ARRAY:
                            field.set(this, bundle.getDoubleArray(annotation.name()));
                            break;
                        case FLOAT:
                            field.setFloat(this, bundle.getFloat(annotation.name()));
                            break;
                        case FLOAT_ARRAY:
                            field.set(this, bundle.getFloatArray(annotation.name()));
                            break;
                        case INT:
                            field.setInt(this, bundle.getInt(annotation.name()));
                            break;
                        case INT_ARRAY:
                            field.set(this, bundle.getIntArray(annotation.name()));
                            break;
                        case LONG:
                            field.setLong(this, bundle.getLong(annotation.name()));
                            break;
                        case LONG_ARRAY:
                            field.set(this, bundle.getLongArray(annotation.name()));
                            break;
                        case SHORT:
                            field.setShort(this, bundle.getShort(annotation.name()));
                            break;
                        case SHOR_ARRAY:
                            field.set(this, bundle.getShortArray(annotation.name()));
                            break;
                        case STRING:
                            field.set(this, bundle.getString(annotation.name()));
                            break;
                        case STRING_ARRAY:
                            field.set(this, bundle.getStringArray(annotation.name()));
                            break;
                        case JSONOBJECT:
                            // handleSaveInstanceState stores JSON fields as their toString() text,
                            // and that text is parsed back into a new object here.
                            field.set(this, new JSONObject(bundle.getString(annotation.name())));
                            break;
                        case JSONARRAY:
                            field.set(this, new JSONArray(bundle.getString(annotation.name())));
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handleSaveInstanceState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        for (Field field : this.getClass().getDeclaredFields()) {
            final HAInstanceState annotation = field.getAnnotation(HAInstanceState.class);
            if (annotation != null) {
                try {
                    field.setAccessible(true);
                    // Null reference fields are not written, so on restore the key is absent and
                    // the field keeps its default. Primitive fields are boxed by get and are never
                    // null, so they are always saved.
                    if (field.get(this) == null) {
                        continue;
                    }
                    // Array cases skip a field whose value is not an array; later fields still save
                    switch (annotation.type()) {
                        case BUNDLE:
                            bundle.putBundle(annotation.name(), (Bundle) field.get(this));
                            break;
                        case BOOLEAN:
                            bundle.putBoolean(annotation.name(), field.getBoolean(this));
                            break;
                        case BOOLEAN_ARRAY:
                            // obj and len are declared here and reused by the later array cases,
                            // since all cases share the switch's scope.
                            Object obj = field.get(this);
                            if (obj == null || !obj.getClass().isArray()) {
                                // Inside the switch, continue moves on to the next field of the
                                // for loop, not the next case.
                                continue;
                            }
                            // Elements are copied one by one through java.lang.reflect.Array into
                            // a new array of the bundle's type, so the bundle never holds the
                            // field's own array instance.
                            int len = Array.getLength(obj);
                            boolean[] values = new boolean[len];
                            for (int i = 0; i < len; i++) {
                                values[i] = Array.getBoolean(obj, i);
                            }
                            bundle.putBooleanArray(annotation.name(), values);
                            break;
                        case BYTE:
                            bundle.putByte(annotation.name(), field.getByte(this));
                            break;
                        case BYTE_ARRAY:
                            obj = field.get(this);
                            if (obj == null || !obj.getClass().isArray()) {
                                continue;
                            }
                            len = Array.getLength(obj);
                            byte[] bytes = new byte[len];
                            for (int i = 0; i < len; i++) {
                                bytes[i] = Array.getByte(obj, i);
                            }
                            bundle.putByteArray(annotation.name(), bytes);
                            break;
                        case CHAR:
                            bundle.putChar(annotation.name(), field.getChar(this));
                            break;
                        case CHAR_ARRAY:
                            obj = field.get(this);
                            if (obj == null || !obj.getClass().isArray()) {
                                continue;
                            }
                            len = Array.getLength(obj);
                            char[] chars = new char[len];
                            for (int i = 0; i < len; i++) {
                                chars[i] = Array.getChar(obj, i);
                            }
                            bundle.putCharArray(annotation.name(), chars);
                            break;
                        case DOUBLE:
                            bundle.putDouble(annotation.name(), field.getDouble(this));
                            break;
                        case DOUBLE_ARRAY:
                            obj = field.get(this);
                            if (obj == null || !obj.getClass().isArray()) {
                                continue;
                            }
                            len = Array.getLength(obj);
                            double[] doubles = new double[len];
                            for (int i = 0; i < len; i++) {
                                doubles[i] = Array.getDouble(obj, i);
                            }
                            bundle.putDoubleArray(annotation.name(), doubles);
                            break;
                        case FLOAT:
                            bundle.putFloat(annotation.name(), field.getFloat(this));
                            break;
                        case FLOAT_ARRAY:
                            obj = field.get(this);
                            if (obj == null || !obj.getClass().isArray()) {
                                continue;
                            }
                            len = Array.getLength(obj);
                            float[] floats = new float[len];
                            for (int i = 0; i < len; i++) {
                                floats[i] = Array.getFloat(obj, i);
                            }
                            bundle.putFloatArray(annotation.name(), floats);
                            break;
                        case INT:
                            bundle.putInt(annotation.name(), field.getInt(this));
                            break;
                        case INT_ARRAY:
                            obj = field.get(this);
                            if (obj == null || !obj.getClass().isArray()) {
                                continue;
                            }
                            len = Array.getLength(obj);
                            int[] ints = new int[len];
                            for (int i = 0; i < len; i++) {
                                ints[i] = Array.getInt(obj, i);
                            }
                            bundle.putIntArray(annotation.name(), ints);
                            break;
                        case LONG:
                            bundle.putLong(annotation.name(), field.getLong(this));
                            break;
                        case LONG_ARRAY:
                            obj = field.get(this);
                            if (obj == null || !obj.getClass().isArray()) {
                                continue;
                            }
                            len = Array.getLength(obj);
                            long[] longs = new long[len];
                            for (int i = 0; i < len; i++) {
                                longs[i] = Array.getLong(obj, i);
                            }
                            bundle.putLongArray(annotation.name(), longs);
                            break;
                        case SHORT:
                            bundle.putShort(annotation.name(), field.getShort(this));
                            break;
                        case SHOR_ARRAY:
                            obj = field.get(this);
                            if (obj == null || !obj.getClass().isArray()) {
                                continue;
                            }
                            len = Array.getLength(obj);
                            short[] shorts = new short[len];
                            for (int i = 0; i < len; i++) {
                                shorts[i] = Array.getShort(obj, i);
                            }
                            bundle.putShortArray(annotation.name(), shorts);
                            break;
                        case STRING:
                            // toString() means any non-null object is saved as its text; restore
                            // then reads it back with getString.
                            bundle.putString(annotation.name(), field.get(this).toString());
                            break;
                        case STRING_ARRAY:
                            obj = field.get(this);
                            if (obj == null || !obj.getClass().isArray()) {
                                continue;
                            }
                            len = Array.getLength(obj);
                            String[] strings = new String[len];
                            for (int i = 0; i < len; i++) {
                                // A null element throws on toString(), the catch prints it, and
                                // this field is not saved.
                                strings[i] = Array.get(obj, i).toString();
                            }
                            bundle.putStringArray(annotation.name(), strings);
                            break;
                        case JSONOBJECT:
                            // A field whose value is not a JSONObject fails this cast, and the
                            // exception is caught so saving continues with the next field.
                            JSONObject jsonObject = (JSONObject) field.get(this);
                            bundle.putString(annotation.name(), jsonObject.toString());
                            break;
                        case JSONARRAY:
                            JSONArray jsonArray = (JSONArray) field.get(this);
                            bundle.putString(annotation.name(), jsonArray.toString());
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * A non-null getView() takes precedence over the class's HALayout. If neither is present, no
     * content view is set and handleViews never runs, because it is only reached through
     * setContentView.
     */
    private void handleSetContentView() {
        View view = getView();
        if (view != null) {
            setContentView(view);
            return;
        }
        HALayout annotation = this.getClass().getAnnotation(HALayout.class);
        if (annotation == null) {
            return;
        }
        setContentView(annotation.layout());
    }

    /**
     * Subclasses override this to supply a view built in code; the default null falls back to
     * HALayout.
     */
    protected View getView() {
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Only the extras are injected again; getIntent() still returns the intent that
            // started the activity, because setIntent is not called.
            handleCreate(intent.getExtras());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This restores the same bundle again, as onCreate already did, so the global store and
        // annotated fields end up with the saved values again.
        GlobalDataHelper.getInstance().onRestoreInstanceState(savedInstanceState);
        handleRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The global store and the annotated fields write into the same bundle. Fields are written
        // afterward, so a field name equal to a key GlobalDataHelper writes would overwrite that
        // entry.
        GlobalDataHelper.getInstance().onSaveInstanceState(outState);
        handleSaveInstanceState(outState);
    }
}
