package com.maven.mavenflip.util

import android.content.Context

/**
 * Treats a smallest screen width of 600dp or more as a tablet. A null context counts as width 0,
 * which means not a tablet.
 */
object DeviceUtil {

    fun isTablet(context: Context?) = (context?.resources?.configuration?.smallestScreenWidthDp ?: 0) >= 600
}
