/*
 * Runtime-retained field annotation carrying a required name and a BundleType that defaults to
 * BundleType.STRING when omitted.
 */
package com.zenbeno.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HABundle {
	String name();

	BundleType type() default BundleType.STRING;
}
