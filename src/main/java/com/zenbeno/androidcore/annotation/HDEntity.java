/*
 * Class-level annotation kept at run time whose single string member must be given wherever it is
 * applied.
 */
package com.zenbeno.androidcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HDEntity {
	// 表名
	String tableName();
}
