/*
 * Marks constructors, methods or types, kept at runtime for reflection, with a required tryIt
 * flag.
 */
package com.welletro.filebrowserfull;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.TYPE })
public @interface Experimental {
	boolean tryIt();
}
