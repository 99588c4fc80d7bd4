/*
 * Creates one Datasource and one PdfController per process, each built lazily on first use and
 * reached by casting the Application.
 */
package com.maven.mavenflip

import android.app.Application
import com.maven.mavenflip.datasource.Datasource
import com.maven.mavenflip.downloader.pdf.PdfController

class MavenFlipApp : Application() {

    val datasourceReadonly by lazy { Datasource(this) }
    val downloaderController by lazy { PdfController(this) }
}
