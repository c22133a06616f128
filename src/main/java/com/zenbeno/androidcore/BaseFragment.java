/*
 * Builds the fragment's view and wires annotated fields into it by reflection. The view comes from
 * a class-level HFLayout annotation, or from a subclass's getView when there is none. Each field
 * in the class chain can then receive a found view, get listener setters invoked on it with the
 * fragment as argument, or get a decimal-digit input filter. Wiring happens before init and before
 * the view is returned, and the fragment is subscribed to HandlerHelper until its view is
 * destroyed or it detaches.
 */
package com.zenbeno.androidcore;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenbeno.androidcore.annotation.HFFindView;
import com.zenbeno.androidcore.annotation.HFInputFilter;
import com.zenbeno.androidcore.annotation.HFLayout;
import com.zenbeno.androidcore.annotation.HFSetListener;
import com.zenbeno.androidcore.util.CommHelper;
import com.zenbeno.androidcore.util.DecimalDigitsInputFilter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment implements HandlerHelper.HandlerListener{


    /**
     * Set in onAttach and kept as the activity this fragment is attached to.
     */
    protected Activity mActivity;

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState){

        // The annotation takes precedence, so getView is consulted only for classes without
        // HFLayout.
        View v = findlayoutView(inflater);
        if (v == null){
            v = getView(inflater);
        }
        // One of the two sources must supply a view, because handleViews looks up ids in it;
        // wiring precedes init so subclass init can use injected fields.
        handleViews(v);
        HandlerHelper.getInstance().addHandleListener(this);
        init();
        getFragmentManager().saveFragmentInstanceState(this);

        return v;
    }

    public void init() {
    }

    @Override
    public void handleMessage(Message msg,boolean isHandleByUIThread) {

    }

    @Override
    public void onDestroyView() {
        // Pairs with the addHandleListener call in onCreateView; onDetach removes it again.
        HandlerHelper.getInstance().removeHandleListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        HandlerHelper.getInstance().removeHandleListener(this);
        super.onDetach();
    }

    /**
     * Subclasses without HFLayout override this to supply their root view.
     */
    public View getView(LayoutInflater inflater){
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }



    private View findlayoutView(LayoutInflater inflater){
        HFLayout v_layout = this.getClass().getAnnotation(HFLayout.class);
        if (v_layout == null) {
            return null;
        }
        // Inflated with a null root, so the layout's root parameters are not resolved against a
        // parent container.
        return inflater.inflate(v_layout.layout(), null);
    }

    /**
     * 处理EditText小数位数过滤
     */
    private void handleEditeTextFilter(Field field){
        HFInputFilter v_HAInputFilterA = CommHelper.getAnnotation(field, HFInputFilter.class);
        // The type check uses != on the class, so only fields declared exactly as EditText
        // qualify, not subclasses.
        if (v_HAInputFilterA == null  || field.getType() != EditText.class) {
            return;
        }
        try {
            // Reads the field's current value, so it relies on handleFindView or
            // handleSetViewListener having assigned it first, which the call order in handleViews
            // gives.
            EditText v_view  = (EditText)field.get(this);
            v_view.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(v_HAInputFilterA.beforeZero(), v_HAInputFilterA.afterZero())});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理FindView
     */
    private void handleFindView(View v, Field field){
        HFFindView v_findViewA = CommHelper.getAnnotation(field, HFFindView.class);
        if (v_findViewA == null) {
            return;
        }
        View v_tempView = v.findViewById(v_findViewA.Id());
        // An id missing from the layout leaves the field unchanged.
        if (v_tempView == null) {
            return;
        }
        try {
            field.set(this, v_tempView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleViews(View v){

        List<Field> v_list = new ArrayList<Field>();
        this.getField(v_list,this.getClass());
        for (Field f : v_list) {
            // Makes private fields writable and readable for the three handlers.
            f.setAccessible(true);
            //处理FindView,设置事件监听
            handleFindView(v, f);
            handleSetViewListener(v, f);
            handleEditeTextFilter(f);
        }
    }

    private void getField(List<Field> v_list, Class<?> classz){
        Field[] v_fs = classz.getDeclaredFields();
        for (Field f : v_fs) {
            v_list.add(f);
        }
        // For MyFragment extends BaseFragment this collects MyFragment's fields, then
        // BaseFragment's, and stops because the next superclass is Fragment.
        if(classz.getSuperclass() != Fragment.class){
            getField(v_list,classz.getSuperclass());
        }
    }

    /**
     * 处理viewListener
     */
    private void handleSetViewListener(View v, Field field){
        HFSetListener v_setListenerA = CommHelper.getAnnotation(field, HFSetListener.class);
        if (v_setListenerA == null) {
            return;
        }
        View v_tempView = v.findViewById(v_setListenerA.Id());
        if (v_tempView == null) {
            return;
        }
        try {
            // Assigns the view into the field exactly as HFFindView would.
            field.set(this, v_tempView);
            String[] v_listeners = v_setListenerA.listeners();
            if (v_listeners != null && v_listeners.length != 0) {
                for (int i = 0; i < v_listeners.length; i++) {
                    // listenersClass()[i] gives the parameter type for the setter named
                    // listeners()[i], and the fragment itself is passed as the argument, so it
                    // must be an instance of that type.
                    Method v_viewListenerMthod = CommHelper.getMethod(v_tempView.getClass(), v_listeners[i], v_setListenerA.listenersClass()[i]);
                    if (v_viewListenerMthod != null){
                        v_viewListenerMthod.invoke(v_tempView, this);
                    }
                }
            }
        } catch (Exception e) {
            // A failure ends the remaining listener calls for this field and is only printed.
            e.printStackTrace();
        }

    }
}
