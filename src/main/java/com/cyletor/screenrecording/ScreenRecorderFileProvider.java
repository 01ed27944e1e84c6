/*
 * Adds nothing to AndroidX FileProvider and only gives the provider its own class.
 */
package com.cyletor.screenrecording;

import androidx.core.content.FileProvider;

public class ScreenRecorderFileProvider extends FileProvider {
}
