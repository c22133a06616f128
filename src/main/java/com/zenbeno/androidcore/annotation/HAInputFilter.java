/*
 * Field annotation, readable through reflection at run time, with two int members: beforeZero
 * defaulting to 9 and afterZero to 2.
 */
package com.zenbeno.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HAInputFilter {
	int beforeZero() default 9;

	int afterZero() default 2;
}
