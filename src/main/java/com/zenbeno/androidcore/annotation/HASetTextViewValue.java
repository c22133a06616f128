/*
 * Field annotation kept at run time with two optional string members, value and key, each with a
 * default so either may be omitted.
 */
package com.zenbeno.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HASetTextViewValue {
	String value() default "";

	String key() default "";
}
