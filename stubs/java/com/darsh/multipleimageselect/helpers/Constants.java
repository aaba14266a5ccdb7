/*
 * Stand-in for com.darsh.multipleimageselect.helpers.Constants of the MultipleImageSelect image
 * picker (not served): the intent extra keys the picker reads and returns.
 */
package com.darsh.multipleimageselect.helpers;

public class Constants {
    public static final String INTENT_EXTRA_LIMIT = "limit";
    public static final String INTENT_EXTRA_IMAGES = "images";
}
