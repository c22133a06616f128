/*
 * Field annotation kept at run time with a required name and a BundleType member whose default is
 * BundleType.STRING, like HABundle.
 */
package com.zenbeno.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HAInstanceState {
	String name();

	BundleType type() default BundleType.STRING;
}
