/*
 * Stand-in for the uni-app/Weex host's JSMethod annotation, which no package registry serves. It
 * marks the module methods that the host's JavaScript bridge may call.
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * The Weex annotation also has an alias element; this stub has none.
     */
    boolean uiThread() default true;
}
