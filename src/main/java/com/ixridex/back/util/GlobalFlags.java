/*
 * One process-wide mutable flag, false until some code sets it.
 */
package com.ixridex.back.util;

public class GlobalFlags {

    public static boolean enabled;
}
