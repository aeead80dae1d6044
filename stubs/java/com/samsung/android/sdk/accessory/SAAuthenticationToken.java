package com.samsung.android.sdk.accessory;

/**
 * Stand-in for the Samsung Accessory SDK's authentication token (not served here); the app only
 * receives it.
 */
public class SAAuthenticationToken {
}
