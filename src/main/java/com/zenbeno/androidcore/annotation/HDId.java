/*
 * Field annotation kept at run time with one boolean member, auoIncreateMent, that is true unless
 * set otherwise.
 */
package com.zenbeno.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HDId {
	boolean auoIncreateMent() default true;
}
