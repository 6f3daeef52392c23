/*
 * Keeps the application context statically, set from each KeepAliveEntity constructor, so static
 * helpers such as clearNotification can reach system services.
 */
package com.example.gaodelibrary;

import android.content.Context;

/**
 * Keeps the application context for the library.
 */
public class UtilsContextOfGaode {

    static Context context;

    public static void init(Context context) {
        UtilsContextOfGaode.context = context.getApplicationContext();
    }
}
