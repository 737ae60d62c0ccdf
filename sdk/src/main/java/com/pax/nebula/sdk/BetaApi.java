package com.pax.nebula.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method whose behaviour may still change.
 */
@Target(ElementType.METHOD)
public @interface BetaApi {
}
