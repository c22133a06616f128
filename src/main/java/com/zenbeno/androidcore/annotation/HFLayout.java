/*
 * Class-level annotation kept at run time that requires an int layout and accepts an optional
 * string name.
 */
package com.zenbeno.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HFLayout {
	String name() default "";
	int layout();
}
