/*
 * Builds the product id part and the maker part of the feedback subject, from the given argument
 * and from android.os.Build.
 */
package common.core.util;

import android.os.Build;

/**
 * Formats the pieces of the feedback e-mail subject.
 */
public class FormatUtil {

    /**
     * The product id as it goes into the subject; trim removes the white space around it.
     */
    public static String formatId(String id, boolean trim) {
        return trim ? id.trim() : id;
    }

    /**
     * The maker's name with a capital first letter, for example "Samsung", followed by " (model)"
     * when withModel is set.
     */
    public static String manufacturer(boolean withModel) {
        String maker = Build.MANUFACTURER;
        if (!maker.isEmpty()) {
            // Only the first letter is raised, so "samsung" becomes "Samsung"; the empty check
            // keeps charAt(0) from throwing when no maker is set.
            maker = Character.toUpperCase(maker.charAt(0)) + maker.substring(1);
        }
        return withModel ? maker + " (" + Build.MODEL + ")" : maker;
    }
}
