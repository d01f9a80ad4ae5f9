/*
 * Runtime-visible method annotation naming the request parameters a method requires and those it
 * accepts optionally; both default to empty.
 */
package org.quarorio.ehcachedx.dashboard.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RestMethod {
	String[] required() default {};
	String[] optional() default {};

}
