/*
 * String constants stored as the orientation setting's values: portrait, landscape, or the current
 * orientation.
 */
package com.cyletor.screenrecording.data;

public class Orientation {

    // this is the setting values
    public static final String ORIENTATION_PORTRAIT = "ORIENTATION_PORTRAIT";
    public static final String ORIENTATION_LANDSCAPE = "ORIENTATION_LANDSCAPE";
    public static final String ORIENTATION_CURRENT = "ORIENTATION_CURRENT";

}
