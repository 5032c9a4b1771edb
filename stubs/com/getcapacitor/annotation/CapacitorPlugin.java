package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Capacitor's @CapacitorPlugin (Capacitor's Android runtime can't be built here):
 * the name under which the bridge holds the plug-in and the web part calls it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Unlike Capacitor's own annotation, which defaults name, this stub has no default, so every
     * use must give it.
     */
    String name();
}
