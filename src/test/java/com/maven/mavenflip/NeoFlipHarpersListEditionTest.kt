/*
 * Robolectric tests that drive the main edition list through the real database and downloader.
 * Helpers seed publications and issues, launch the main activity with a publication code, and read
 * views in the RecyclerView holders. kept merges stored download records with the files in
 * filesDir, so it is empty only when a download left no trace.
 */
package com.maven.mavenflip

import android.view.View
import android.widget.*
import androidx.recyclerview.widget.*
import com.maven.mavenflip.R.drawable.*
import com.maven.mavenflip.R.id.*
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.view.activity.neoflipHarpers.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NeoFlipHarpersListEditionTest {

    private val app = RuntimeEnvironment.getApplication() as MavenFlipApp
    private lateinit var activity: NeoFlipHarpersMainActivity
    private lateinit var recycler: RecyclerView

    /**
     * Publication N gets code "cdN" and title "Title N". Its editions get codes "N-0", "N-1", and
     * so on, with ids assigned by SQLite because null is passed.
     */
    private fun publish(id: Int, editions: Int, url: String? = null) = app.datasourceReadonly.writableDatabase.run {
        execSQL("INSERT INTO publish VALUES (?, ?, ?)", arrayOf(id, "cd$id", "Title $id"))
        repeat(editions) { execSQL("INSERT INTO issue VALUES (null, ?, ?, ?)", arrayOf("$id-$it", id, url)) }
    }

    /**
     * Returns the title text, item count, grid span count and night-mode flag, so one equality
     * check covers the whole screen state.
     */
    private fun launch(cd: String?): List<Any> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("cd", cd)
        activity = Robolectric.buildActivity(NeoFlipHarpersMainActivity::class.java, intent).setup().get()
        recycler = activity.findViewById(recyclerEditions)!!
        return listOf(activity.findViewById<TextView>(txtTitle)!!.text, recycler.adapter!!.itemCount,
            (recycler.layoutManager as GridLayoutManager).spanCount, activity.resources.configuration.isNightModeActive)
    }

    private fun <T : View> view(id: Int, position: Int = 0) = recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<T>(id)!!
    /**
     * Idling the main looper runs anything the click posted before the test inspects the row.
     */
    private fun tap(id: Int) = view<View>(id).performClick().also { idleMainLooper() }
    /**
     * Returns the progress layout visibility and the resource id the image was created from.
     */
    private fun shows(id: Int) = listOf(view<View>(layoutDownload).visibility, shadowOf(view<ImageView>(id).drawable).createdFromResId)
    private val kept get() = app.datasourceReadonly.allIssueDownloads.map { it.ed } + app.filesDir.list()!!

    @Test
    fun startListsTheEditionsThatOpenAndMarkAsFavorites() {
        publish(1, 2)
        publish(2, 1)
        // A null code lists all three editions under the general title, in two columns and light
        // mode.
        assertEquals(listOf("Todas as Edições", 3, 2, false), launch(null))
        // The sw600dp qualifier plus the darkMode flag should give four columns and night mode on
        // the next launch.
        RuntimeEnvironment.setQualifiers("sw600dp")
        app.getSharedPreferences("settings", 0).edit().putBoolean("darkMode", true).commit()
        assertEquals(listOf("Title 1", 2, 4, true), launch("cd1").also { println("Started: $it") })

        recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val edition = Robolectric.buildActivity(NeoFlipHarpersEditionActivity::class.java, shadowOf(activity).nextStartedActivity)
        // The tapped row at position 1 is edition "1-1" of publication 1.
        assertEquals("Title 1 1-1", edition.setup().get().title)
        for (favorite in listOf(ic_neoflip_harpers_favorite_on, ic_neoflip_harpers_favorite_off)) {
            tap(imgFavorite)
            assertEquals(listOf(View.GONE, favorite), shows(imgFavorite))
        }
    }

    @Test
    fun scrollingToTheEndAddsPagesOfEightUpToTheLastEdition() {
        publish(1, 20)
        launch("cd1")
        // Twenty editions arrive in pages of eight: 8, 16, then 20. A further scroll adds nothing.
        for (size in listOf(8, 16, 20, 20)) {
            assertEquals(size, recycler.adapter!!.itemCount)
            recycler.scrollBy(0, 99999)
            idleMainLooper()
        }
        assertEquals("1-19", view<TextView>(txtEdition, 19).text)
    }

    @Test
    fun downloadsCanBeCancelledOrStoredAndRemoved() {
        // A named pipe makes the downloader's read block until the test writes to it or closes it,
        // so the test controls timing.
        val pipe = File(app.cacheDir, "pipe").also { ProcessBuilder("mkfifo", "$it").start().waitFor() }
        publish(1, 1, pipe.toURI().toString())
        launch("cd1")
        for (cancel in listOf(true, false)) {
            tap(imgDownload)
            val layout = view<View>(layoutDownload)
            pipe.outputStream().use {
                // The pipe is open for writing once the worker has created its output file, which
                // makes kept non-empty.
                while (kept.isEmpty()) Thread.sleep(9)
                // Only the event for this row's edition "1-0" should set its progress. The event
                // for "2-0" must be ignored, leaving 40.
                for ((ed, percent) in listOf("1-0" to 40, "2-0" to 60)) EventBus.getDefault().postSticky(EventDownloadUpdated(ed, percent))
                idleMainLooper()
                assertEquals(listOf(View.VISIBLE, 40), listOf(layout.visibility, view<ProgressBar>(progressPdf).progress))
                // Closing the pipe after the writes gives the worker end of file. Cancelled, the
                // file is deleted; otherwise it is recorded.
                if (cancel) layout.performClick() else it.write(ByteArray(9999))
            }
            // The loop waits until the worker has either cleared everything (size 0) or stored
            // both the record and the file (size 2), and the row has hidden its progress.
            while (kept.size == 1 || layout.isShown) idleMainLooper()
            if (cancel) assertEquals(listOf<Any>(), kept)
        }
        assertEquals(listOf(View.GONE, ic_neoflip_harpers_remove_edition, "1-0", "1.pdf", 9999L),
            shows(imgDownload) + kept + File(app.filesDir, "1.pdf").length())
        // Tapping the remove icon should clear both the record and the file.
        tap(imgDownload)
        assertEquals(listOf(View.GONE, ic_neoflip_harpers_download), shows(imgDownload) + kept)
    }
}
