/*
 * Carries a download's edition code and its percentage (0–100). PdfController posts it as a sticky
 * EventBus event.
 */
package com.maven.mavenflip.events

class EventDownloadUpdated(val ed: String, val percent: Int)
