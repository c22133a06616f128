/*
 * Small static helpers: collect the declared fields of a class hierarchy, read a field's
 * annotation, look up a public one-argument method by name, and test text for blankness.
 */
package com.zenbeno.androidcore.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * Reflection and text helpers shared by the screens, the network and the views.
 */
public class CommHelper {

    /**
     * Adds the fields declared on the class and on each of its superclasses.
     */
    public static void getField(List<Field> fieldList, Class<?> clazz) {
        // Starts with clazz, so its own fields come first, then each superclass up to Object;
        // private and static fields are included, and each field appears once, under its declaring
        // class.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Collections.addAll(fieldList, c.getDeclaredFields());
        }
    }

    /**
     * @return the field's annotation of that type, or null
     */
    public static <T extends Annotation> T getAnnotation(Field field, Class<T> annotationClass) {
        // Looks only at annotations on the field itself; annotations on the declaring class are
        // not consulted.
        return field.getAnnotation(annotationClass);
    }

    /**
     * @return the public method with that name and one parameter of that type, or null
     */
    public static Method getMethod(Class<?> clazz, String name, Class<?> parameterType) {
        try {
            // getMethod also finds inherited public methods, but the parameter type must match
            // exactly, not as a subtype.
            return clazz.getMethod(name, parameterType);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * @return true for null or blank text
     */
    public static boolean checkNull(String text) {
        // trim drops leading and trailing characters up to the space character, so text of only
        // spaces or newlines counts as blank.
        return text == null || text.trim().length() == 0;
    }
}
