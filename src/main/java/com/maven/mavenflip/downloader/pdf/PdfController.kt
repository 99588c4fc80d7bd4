/*
 * Downloads an issue's PDF on a background thread into filesDir as "<dbId>.pdf" and posts sticky
 * progress events for its edition code. The shared set running marks live downloads: cancelling
 * removes an id, which stops the copy loop. A synchronized final step then decides whether to keep
 * and record the file or delete it.
 */
package com.maven.mavenflip.downloader.pdf

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class PdfController(private val app: MavenFlipApp) {

    /**
     * Holds the ids whose download is still wanted. Copy loops poll it, and cancelDownloadIssue
     * takes an id out of it.
     */
    private val running = ConcurrentHashMap.newKeySet<Long>()

    private fun file(dbId: Long) = File(app.filesDir, "$dbId.pdf")

    private fun post(ed: String, percent: Int) = EventBus.getDefault().postSticky(EventDownloadUpdated(ed, percent))

    fun downloadIssue(issue: Issue) {
        running.add(issue.dbId)
        thread {
            val file = file(issue.dbId)
            val connection = URL(issue.url).openConnection()
            // contentLength is -1 when unknown, and then no percentage is posted until the final
            // 100.
            val length = connection.contentLength
            val buffer = ByteArray(8192)
            var done = 0L
            connection.getInputStream().use { input ->
                file.outputStream().use {
                    while (issue.dbId in running) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        it.write(buffer, 0, read)
                        done += read
                        // Capped at 99 so that only a finished, recorded download reports 100. For
                        // example, 4096 of 9999 bytes gives 405504 / 9999, which is 40.
                        if (length > 0) post(issue.ed, (done * 99 / length).toInt())
                    }
                }
            }
            // This lock matches the one in cancelDownloadIssue, so cancel and completion never
            // interleave. Whichever removes the id first decides the outcome: a cancelled download
            // loses its file and gets no database row.
            synchronized(running) {
                if (running.remove(issue.dbId)) {
                    app.datasourceReadonly.addDownload(issue.dbId)
                    post(issue.ed, 100)
                } else {
                    file.delete()
                }
            }
        }
    }

    /**
     * Returns false if the id was not running or had already finished.
     */
    fun cancelDownloadIssue(dbId: Long) = synchronized(running) { running.remove(dbId) }

    fun deleteIssue(dbId: Long) {
        file(dbId).delete()
        app.datasourceReadonly.removeDownload(dbId)
    }
}
