package com.dalraro.infofleet.storage;

import android.content.Context;

/** Holds the context of the screen that made it; its callers use nothing else of it. */
public class StorageHelper {
    private final Context context;

    public StorageHelper(Context context) {
        this.context = context;
    }
}
