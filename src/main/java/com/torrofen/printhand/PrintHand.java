package com.torrofen.printhand;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 */
public final class PrintHand {
    private static Context context;

    private PrintHand() {
    }

    public static void init(Context context) {
        PrintHand.context = context.getApplicationContext();
    }
}
