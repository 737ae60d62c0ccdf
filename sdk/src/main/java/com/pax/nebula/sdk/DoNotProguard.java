package com.pax.nebula.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type whose names must survive obfuscation, because Gson reads and writes its fields.
 */
@Target(ElementType.TYPE)
public @interface DoNotProguard {
}
