/*
 * Declares a class with no fields or methods of its own.
 */
package com.pax.nebula.bean;

@SuppressWarnings("ALL")
public class Empty {
}
