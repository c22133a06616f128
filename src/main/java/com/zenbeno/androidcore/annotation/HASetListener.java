/*
 * Field annotation kept at run time that requires an int Id, an array of listener names and an
 * array of listener classes.
 */
package com.zenbeno.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HASetListener {
	int Id();

	String[] listeners();

	Class<?>[] listenersClass();
}
