package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the Samsung Accessory SDK's entry (not served here): it runs on Samsung phones only.
 */
public class SA {

    public void initialize(Context context) throws SsdkUnsupportedException {
        // Only the maker is checked, unlike the SDK, which also checks that its accessory service
        // is installed.
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new SsdkUnsupportedException(Build.MANUFACTURER + " is not supported",
                    SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }
    }
}
