/*
 * Extends the AndroidX FileProvider without overriding anything, so it behaves exactly as
 * FileProvider does.
 */
package com.dravenex.apps.goproject.utility;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
