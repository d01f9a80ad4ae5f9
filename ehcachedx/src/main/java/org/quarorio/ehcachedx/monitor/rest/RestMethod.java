package org.quarorio.ehcachedx.monitor.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so handlers can discover annotated methods reflectively.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RestMethod {

    /**
     * Specifies all the required parameters
     */
    public String[] required() default {};

    /**
     * Optional parameters, those parameters can be provided or not.
     */
    public String[] optional() default {};

    /**
     * Describes the method's visibility
     */
    public Visibility visibility() default Visibility.PUBLIC;

}
