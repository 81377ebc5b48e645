/*
 * Holds one shared reflective Method reference, null until assigned.
 */
package com.google.android.datatransport.cct.Jm;

import java.lang.reflect.Method;

public class eiAwYoWq {
    public static Method AwIx;
}
