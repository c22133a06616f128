/*
 * Base activity that fills a subclass's fields from annotations by reflection. A class-level
 * HALayout chooses the content view, and field annotations bind views, attach the activity as a
 * view listener, add decimal input filters and inject system services. HABundle fields are read
 * from intent extras and HAInstanceState fields from saved state. onCreate fixes the order:
 * restore saved fields, set the layout (the setContentView overrides then run view binding), read
 * the extras, then register with HandlerHelper. Saving and restoring also pass the bundle through
 * the shared GlobalDataHelper singleton.
 */
package com.zenbeno.androidcore;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.zenbeno.androidcore.annotation.HABundle;
import com.zenbeno.androidcore.annotation.HAFindView;
import com.zenbeno.androidcore.annotation.HAInputFilter;
import com.zenbeno.androidcore.annotation.HAInstanceState;
import com.zenbeno.androidcore.annotation.HALayout;
import com.zenbeno.androidcore.annotation.HASetListener;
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

public class BaseFragmentActivity extends FragmentActivity implements
		HandlerHelper.HandlerListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content is added, so it has to come before
		// handleSetContentView below, or Android throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Saved fields are restored before the layout is set, so view binding and extras applied
		// afterwards can overwrite them. When the activity is recreated, the same restore runs
		// again from onRestoreInstanceState.
		GlobalDataHelper.getInstance().onRestoreInstanceState(
				savedInstanceState);
		handleRestoreInstanceState(savedInstanceState);
		handleSetContentView();
		// Extras are applied last, so an HABundle field that shares a field with HAInstanceState
		// ends up with the intent's value.
		handleCreate(getIntent().getExtras());
		// The listener is registered here and again in onResume, and removed in onPause and
		// onDestroy, so it stops receiving messages while paused.
		HandlerHelper.getInstance().addHandleListener(this);
	}

	@Override
	protected void onPause() {
		HandlerHelper.getInstance().removeHandleListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HandlerHelper.getInstance().removeHandleListener(this);
	}

	@Override
	protected void onResume() {
		HandlerHelper.getInstance().addHandleListener(this);
		super.onResume();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Every setContentView overload calls handleViews, so annotated fields are bound whether
		// the layout comes from HALayout or from a subclass's own call.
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

	@Override
	public void handleMessage(Message msg, boolean mainTread) {

	}

	/**
	 * 处理所有的控件标签注解
	 */
	private void handleViews() {
		// Only the runtime class's own declared fields are scanned. The direct superclass is used
		// only when the subclass declares no fields at all.
		Field[] fields = getClass().getDeclaredFields();
		if (fields == null || fields.length == 0) {
			fields = getClass().getSuperclass().getDeclaredFields();
		}
		for (Field f : fields) {
			f.setAccessible(true);
			// For each field, handleFindView runs before handleEditeTextFilter, so an EditText
			// bound by HAFindView already holds its view when the filter reads it.
			handleFindView(f);
			handleSetViewListener(f);
			handleEditeTextFilter(f);
			handleSystemService(f);
		}
	}

	private void handleSystemService(Field field) {
		HASystemService systemServce = field
				.getAnnotation(HASystemService.class);
		if (systemServce == null) {
			return;
		}
		try {
			// isAssignableFrom is true for WindowManager and for any supertype of it, so a field
			// typed Object also receives the window service. The other branches need an exact type
			// match, and a field of any other type is left unchanged.
			if (field.getType().isAssignableFrom(WindowManager.class)) {
				field.set(this, getSystemService(Context.WINDOW_SERVICE));
			} else if (field.getType() == ActivityManager.class) {
				field.set(this, getSystemService(Context.ACTIVITY_SERVICE));
			} else if (field.getType() == AlarmManager.class) {
				field.set(this, getSystemService(Context.ALARM_SERVICE));
			} else if (field.getType() == AudioManager.class) {
				field.set(this, getSystemService(Context.AUDIO_SERVICE));
			} else if (field.getType() == DownloadManager.class) {
				field.set(this, getSystemService(Context.DOWNLOAD_SERVICE));
			} else if (field.getType() == NotificationManager.class) {
				field.set(this,
						getSystemService(Context.NOTIFICATION_SERVICE));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleEditeTextFilter(Field field) {
		HAInputFilter filter = field.getAnnotation(HAInputFilter.class);
		// Only fields declared exactly as EditText qualify, not subclasses of it. A null field
		// throws inside the try, and the exception is printed.
		if (filter != null && field.getType() == EditText.class) {
			try {
				EditText view = (EditText) field.get(this);
				// Replaces all existing filters on the view with a single DecimalDigitsInputFilter
				// built from the annotation's beforeZero and afterZero values.
				view.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
						filter.beforeZero(), filter.afterZero()) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handleFindView(Field field) {
		HAFindView findView = field.getAnnotation(HAFindView.class);
		if (findView == null) {
			return;
		}
		View tempView = findViewById(findView.Id());
		// If the id is not in the current layout, the field keeps its previous value. A type
		// mismatch on set is caught and printed.
		if (tempView == null) {
			return;
		}
		try {
			field.set(this, tempView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleSetViewListener(Field field) {
		HASetListener setListener = field.getAnnotation(HASetListener.class);
		if (setListener == null) {
			return;
		}
		View tempView = findViewById(setListener.Id());
		if (tempView == null) {
			return;
		}
		try {
			// The found view is also stored in the field, so HAFindView is not needed as well.
			field.set(this, tempView);
			String[] listeners = setListener.listeners();
			if (listeners == null || listeners.length == 0) {
				return;
			}
			// The names in listeners pair by index with the classes in listenersClass(). For
			// example, {"setOnClickListener"} with {View.OnClickListener.class} leads to
			// tempView.setOnClickListener(this), so the activity must implement that interface. An
			// exception stops the remaining listeners for this field.
			for (int i = 0; i < listeners.length; i++) {
				Method viewListenerMethod = CommHelper.getMethod(
						tempView.getClass(), listeners[i], setListener
								.listenersClass()[i]);
				if (viewListenerMethod != null) {
					viewListenerMethod.invoke(tempView, this);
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
		List<Field> fieldList = new ArrayList<Field>();
		// Fields are gathered through CommHelper.getField from getClass(), unlike the
		// instance-state methods, which read only getDeclaredFields of the runtime class.
		CommHelper.getField(fieldList, getClass());
		for (Field field : fieldList) {
			HABundle habundle = CommHelper.getAnnotation(field, HABundle.class);
			// A key absent from the extras leaves the field at its current value rather than
			// resetting it.
			if (habundle == null || bundle.containsKey(habundle.name()) == false) {
				continue;
			}
			try {
				field.setAccessible(true);
				// Each type decides both the Bundle getter and the Field setter. Primitive setters
				// need a field of the matching primitive type, otherwise the exception is caught
				// and the field is skipped.
				switch (habundle.type()) {
				case BUNDLE:
					field.set(this, bundle.getBundle(habundle.name()));
					break;
				case BOOLEAN:
					field.setBoolean(this,
							bundle.getBoolean(habundle.name(), false));
					break;
				case BOOLEAN_ARRAY:
					field.set(this, bundle.getBooleanArray(habundle.name()));
					break;
				case BYTE:
					field.setByte(this, bundle.getByte(habundle.name()));
					break;
				case BYTE_ARRAY:
					field.set(this, bundle.getByteArray(habundle.name()));
					break;
				case CHAR:
					field.setChar(this, bundle.getChar(habundle.name()));
					break;
				case CHAR_ARRAY:
					field.set(this, bundle.getCharArray(habundle.name()));
					break;
				case DOUBLE:
					field.setDouble(this, bundle.getDouble(habundle.name()));
					break;
				case DOUBLE_ARRAY:
					field.set(this, bundle.getDoubleArray(habundle.name()));
					break;
				case FLOAT:
					field.setFloat(this, bundle.getFloat(habundle.name()));
					break;
				case FLOAT_ARRAY:
					field.set(this, bundle.getFloatArray(habundle.name()));
					break;
				case INT:
					field.setInt(this, bundle.getInt(habundle.name()));
					break;
				case INT_ARRAY:
					field.set(this, bundle.getIntArray(habundle.name()));
					break;
				case LONG:
					field.setLong(this, bundle.getLong(habundle.name()));
					break;
				case LONG_ARRAY:
					field.set(this, bundle.getLongArray(habundle.name()));
					break;
				case SHORT:
					field.setShort(this, bundle.getShort(habundle.name()));
					break;
				case SHOR_ARRAY:
					field.set(this, bundle.getShortArray(habundle.name()));
					break;
				case STRING:
					field.set(this, bundle.getString(habundle.name()));
					break;
				case STRING_ARRAY:
					field.set(this, bundle.getStringArray(habundle.name()));
					break;
				case JSONOBJECT:
					// JSON values travel as strings and are parsed here. A missing or malformed
					// string throws, and the field is left unchanged.
					field.set(this,
							new JSONObject(bundle.getString(habundle.name())));
					break;
				case JSONARRAY:
					field.set(this,
							new JSONArray(bundle.getString(habundle.name())));
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 处理实例化
	 */
	private void handleRestoreInstanceState(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		Field[] fields = getClass().getDeclaredFields();
		for (Field field : fields) {
			HAInstanceState instanceState = field
					.getAnnotation(HAInstanceState.class);
			// As in handleCreate, only keys present in the bundle are applied.
			if (instanceState == null
					|| bundle.containsKey(instanceState.name()) == false) {
				continue;
			}
			try {
				field.setAccessible(true);
				switch (instanceState.type()) {
				case BUNDLE:
					field.set(this, bundle.getBundle(instanceState.name()));
					break;
				case BOOLEAN:
					field.setBoolean(this,
							bundle.getBoolean(instanceState.name(), false));
					break;
				case BOOLEAN_ARRAY:
					field.set(this, bundle.getBooleanArray(instanceState.name()));
					break;
				case BYTE:
					field.setByte(this, bundle.getByte(instanceState.name()));
					break;
				case BYTE_ARRAY:
					field.set(this, bundle.getByteArray(instanceState.name()));
					break;
				case CHAR:
					field.setChar(this, bundle.getChar(instanceState.name()));
					break;
				case CHAR_ARRAY:
					field.set(this, bundle.getCharArray(instanceState.name()));
					break;
				case DOUBLE:
					field.setDouble(this, bundle.getDouble(instanceState.name()));
					break;
				case DOUBLE_ARRAY:
					field.set(this, bundle.getDoubleArray(instanceState.name()));
					break;
				case FLOAT:
					field.setFloat(this, bundle.getFloat(instanceState.name()));
					break;
				case FLOAT_ARRAY:
					field.set(this, bundle.getFloatArray(instanceState.name()));
					break;
				case INT:
					field.setInt(this, bundle.getInt(instanceState.name()));
					break;
				case INT_ARRAY:
					field.set(this, bundle.getIntArray(instanceState.name()));
					break;
				case LONG:
					field.setLong(this, bundle.getLong(instanceState.name()));
					break;
				case LONG_ARRAY:
					field.set(this, bundle.getLongArray(instanceState.name()));
					break;
				case SHORT:
					field.setShort(this, bundle.getShort(instanceState.name()));
					break;
				case SHOR_ARRAY:
					field.set(this, bundle.getShortArray(instanceState.name()));
					break;
				case STRING:
					field.set(this, bundle.getString(instanceState.name()));
					break;
				case STRING_ARRAY:
					field.set(this, bundle.getStringArray(instanceState.name()));
					break;
				case JSONOBJECT:
					// The JSON types are parsed from the strings that handleSaveInstanceState
					// wrote with toString.
					field.set(this, new JSONObject(bundle.getString(instanceState
							.name())));
					break;
				case JSONARRAY:
					field.set(this, new JSONArray(bundle.getString(instanceState
							.name())));
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 处理实例化保存
	 */
	private void handleSaveInstanceState(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		Field[] fields = getClass().getDeclaredFields();
		for (Field field : fields) {
			HAInstanceState instanceState = field
					.getAnnotation(HAInstanceState.class);
			// Every HAInstanceState field is written, and the name from its annotation becomes the
			// bundle key read back by handleRestoreInstanceState.
			if (instanceState == null) {
				continue;
			}
			try {
				field.setAccessible(true);
				switch (instanceState.type()) {
				case BUNDLE:
					bundle.putBundle(instanceState.name(),
							(Bundle) field.get(this));
					break;
				case BOOLEAN:
					bundle.putBoolean(instanceState.name(),
							field.getBoolean(this));
					break;
				case BOOLEAN_ARRAY:
					// The array cases copy element by element through java.lang.reflect.Array into
					// a new primitive array. For example, a field holding {3, 5} is stored as a
					// fresh int[]{3, 5}. A null or non-array value triggers continue, which moves
					// to the next field, so no key is written and restore leaves that field alone.
					Object booleanValue = field.get(this);
					if (booleanValue == null
							|| booleanValue.getClass().isArray() == false) {
						continue;
					}
					int booleanLength = Array.getLength(booleanValue);
					boolean[] booleanArray = new boolean[booleanLength];
					for (int i = 0; i < booleanLength; i++) {
						booleanArray[i] = Array.getBoolean(booleanValue, i);
					}
					bundle.putBooleanArray(instanceState.name(), booleanArray);
					break;
				case BYTE:
					bundle.putByte(instanceState.name(), field.getByte(this));
					break;
				case BYTE_ARRAY:
					Object byteValue = field.get(this);
					if (byteValue == null
							|| byteValue.getClass().isArray() == false) {
						continue;
					}
					int byteLength = Array.getLength(byteValue);
					byte[] byteArray = new byte[byteLength];
					for (int i = 0; i < byteLength; i++) {
						byteArray[i] = Array.getByte(byteValue, i);
					}
					bundle.putByteArray(instanceState.name(), byteArray);
					break;
				case CHAR:
					bundle.putChar(instanceState.name(), field.getChar(this));
					break;
				case CHAR_ARRAY:
					Object charValue = field.get(this);
					if (charValue == null
							|| charValue.getClass().isArray() == false) {
						continue;
					}
					int charLength = Array.getLength(charValue);
					char[] charArray = new char[charLength];
					for (int i = 0; i < charLength; i++) {
						charArray[i] = Array.getChar(charValue, i);
					}
					bundle.putCharArray(instanceState.name(), charArray);
					break;
				case DOUBLE:
					bundle.putDouble(instanceState.name(), field.getDouble(this));
					break;
				case DOUBLE_ARRAY:
					Object doubleValue = field.get(this);
					if (doubleValue == null
							|| doubleValue.getClass().isArray() == false) {
						continue;
					}
					int doubleLength = Array.getLength(doubleValue);
					double[] doubleArray = new double[doubleLength];
					for (int i = 0; i < doubleLength; i++) {
						doubleArray[i] = Array.getDouble(doubleValue, i);
					}
					bundle.putDoubleArray(instanceState.name(), doubleArray);
					break;
				case FLOAT:
					bundle.putFloat(instanceState.name(), field.getFloat(this));
					break;
				case FLOAT_ARRAY:
					Object floatValue = field.get(this);
					if (floatValue == null
							|| floatValue.getClass().isArray() == false) {
						continue;
					}
					int floatLength = Array.getLength(floatValue);
					float[] floatArray = new float[floatLength];
					for (int i = 0; i < floatLength; i++) {
						floatArray[i] = Array.getFloat(floatValue, i);
					}
					bundle.putFloatArray(instanceState.name(), floatArray);
					break;
				case INT:
					bundle.putInt(instanceState.name(), field.getInt(this));
					break;
				case INT_ARRAY:
					Object integerObject = field.get(this);
					if (integerObject == null
							|| integerObject.getClass().isArray() == false) {
						continue;
					}
					int integerLength = Array.getLength(integerObject);
					int[] integeArray = new int[integerLength];
					for (int i = 0; i < integerLength; i++) {
						integeArray[i] = Array.getInt(integerObject, i);
					}
					bundle.putIntArray(instanceState.name(), integeArray);
					break;
				case LONG:
					bundle.putLong(instanceState.name(), field.getLong(this));
					break;
				case LONG_ARRAY:
					Object longObject = field.get(this);
					if (longObject == null
							|| longObject.getClass().isArray() == false) {
						continue;
					}
					int longLength = Array.getLength(longObject);
					long[] longArray = new long[longLength];
					for (int i = 0; i < longLength; i++) {
						longArray[i] = Array.getLong(longObject, i);
					}
					bundle.putLongArray(instanceState.name(), longArray);
					break;
				case SHORT:
					bundle.putShort(instanceState.name(), field.getShort(this));
					break;
				case SHOR_ARRAY:
					Object shortObject = field.get(this);
					if (shortObject == null
							|| shortObject.getClass().isArray() == false) {
						continue;
					}
					int shortLength = Array.getLength(shortObject);
					short[] shortArray = new short[shortLength];
					for (int i = 0; i < shortLength; i++) {
						shortArray[i] = Array.getShort(shortObject, i);
					}
					bundle.putShortArray(instanceState.name(), shortArray);
					break;
				case STRING:
					bundle.putString(instanceState.name(),
							field.get(this).toString());
					break;
				case STRING_ARRAY:
					Object strObject = field.get(this);
					if (strObject == null
							|| strObject.getClass().isArray() == false) {
						continue;
					}
					int strLength = Array.getLength(strObject);
					String[] strArray = new String[strLength];
					for (int i = 0; i < strLength; i++) {
						// Each element is stored through toString, so arrays of any object type
						// save as String[].
						strArray[i] = Array.get(strObject, i).toString();
					}
					bundle.putStringArray(instanceState.name(), strArray);
					break;
				case JSONOBJECT:
					JSONObject json = (JSONObject) field.get(this);
					// JSON is saved as text because Bundle has no JSON type. The restore side
					// parses it back.
					bundle.putString(instanceState.name(), json.toString());
					break;
				case JSONARRAY:
					JSONArray jsons = (JSONArray) field.get(this);
					bundle.putString(instanceState.name(), jsons.toString());
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 处理设置view
	 */
	private void handleSetContentView() {
		// The annotation is read from the runtime class only. Without it, the subclass is expected
		// to call setContentView itself, which still triggers handleViews.
		HALayout setView = getClass().getAnnotation(HALayout.class);
		if (setView == null) {
			return;
		}
		setContentView(setView.layout());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// A new intent delivered to an existing instance re-applies HABundle fields from its
			// extras. Fields whose keys are absent keep their earlier values.
			handleCreate(intent.getExtras());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		GlobalDataHelper.getInstance().onRestoreInstanceState(
				savedInstanceState);
		// This runs after onStart, so annotated fields restored in onCreate are assigned a second
		// time from the same bundle.
		handleRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Shared GlobalDataHelper state is saved first, then this activity's annotated fields,
		// which mirrors the restore order.
		GlobalDataHelper.getInstance().onSaveInstanceState(outState);
		handleSaveInstanceState(outState);
	}
}
