/*
 * Shows a grid of issues for the publication code passed in the "cd" argument, or for every
 * publication when that code is empty, and adds eight more issues each time the grid is scrolled
 * to its bottom. Adapter callbacks open an edition, refresh favorites, and delete, start or cancel
 * downloads. Download progress arrives as sticky EventBus events while the fragment is resumed.
 * setDownloadStatus remembers the views of the issue whose download was started most recently, and
 * onEvent updates those views only when the event's ed matches the ed stored on their progress
 * indicator. setup relies on the views found in onCreateView, so it runs from onViewCreated.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersMainActivity
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListEditionAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlipHarpersListEditionFragment : Fragment() {

    private var recycler: RecyclerView? = null
    /**
     * imgTemp, layoutTemp and progressTemp belong to one issue only, the last one passed to
     * setDownloadStatus, so progress for any earlier download is no longer shown.
     */
    private var imgTemp: ImageView? = null
    private var layoutTemp: ViewGroup? = null
    private var txtTitle: TextView? = null
    private var progressTemp: CircularProgressIndicator? = null

    /**
     * issuesFull holds every loaded issue, issuesGrid the page handed to the adapter, and index
     * how many issues are shown, which is also where the next page starts.
     */
    private var issuesFull = listOf<Issue>()
    private var issuesGrid = ArrayList<Issue>()
    private var index = 0

    override fun onDestroy() {
        super.onDestroy()
        recycler = null
        txtTitle = null
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED")
    fun onEvent(event: EventDownloadUpdated?) {
        event?.let {
            // A finished download swaps the progress layout for the remove icon and gives the
            // adapter the current downloads so the item shows as downloaded.
            if (it.percent == 100) {
                progressTemp?.let{ progressIndicator ->
                    val ed = progressIndicator.tag as String
                    if (ed == it.ed) {
                        imgTemp?.visibility = View.VISIBLE
                        imgTemp?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_remove_edition))
                        layoutTemp?.visibility = View.GONE

                        recycler?.let { rec ->
                            val adp = (rec.adapter as NeoFlipHarpersListEditionAdapter)
                            val app = requireActivity().application as MavenFlipApp
                            adp.setLstDownload(app.datasourceReadonly.allIssueDownloads)
                        }
                    }
                }
            } else {
                // Below 100 percent only the progress value changes, and only when a tag is set
                // and matches the event's edition.
                progressTemp?.let { progressIndicator ->
                    progressIndicator.tag?.let{ tag ->
                        val ed = tag as String
                        if (ed == it.ed) {
                            progressIndicator.progress = it.percent
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Updates reach this fragment only while it is resumed, and because the subscription is
        // sticky, the latest progress event is delivered again on registering.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val viewInflate = inflater.inflate(R.layout.fragment_neo_flip_harpers_list_edition, container, false)
        setObjects(viewInflate)
        return viewInflate
    }

    private fun setObjects(viewInflate: View) {
        recycler = viewInflate.findViewById(R.id.recyclerEditions)
        txtTitle = viewInflate.findViewById(R.id.txtTitle)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup() {
        // Without a "cd" argument nothing is loaded and the grid stays empty.
        arguments?.getString("cd")?.let {
            val app: MavenFlipApp = requireActivity().applicationContext as MavenFlipApp

            // An empty code lists the editions of every publication
            issuesFull = if (it.isNotEmpty()) {
                app.datasourceReadonly.getAllIssue(it)
            } else {
                app.datasourceReadonly.getAllIssue()
            }

            // More than seven means at least eight, so the first page always holds eight issues
            // when it can; with 20 issues, 8 are shown and index becomes 8.
            if (issuesFull.size > 7) {
                issuesGrid = ArrayList(issuesFull.subList(0, 8))
            } else {
                issuesGrid = ArrayList(issuesFull)
            }
            if (issuesGrid.isNotEmpty()) {
                // When there are no issues, index stays 0 and loadMore finds nothing to add.
                index = issuesGrid.size
            }
            val lstDownloaded = app.datasourceReadonly.allIssueDownloads
            val lstBests = app.datasourceReadonly.getFavorites(true)

            recycler?.let { rec ->
                rec.adapter = NeoFlipHarpersListEditionAdapter(
                    issuesGrid,
                    lstBests,
                    lstDownloaded,
                    {
                        // The issue is looked up by ed to find its publication, whose cd is needed
                        // to open the edition.
                        val existsPublish = app.datasourceReadonly.getPublish(
                            app.datasourceReadonly.getIssueByEd(it.ed).idPublish!!
                        )
                        NeoFlipHarpersEditionActivity.openEdition(
                            requireContext(),
                            existsPublish.cd!!,
                            it.ed,
                            null
                        )
                    },
                    { _, _ ->
                        (rec.adapter as NeoFlipHarpersListEditionAdapter).setLstBests(app.datasourceReadonly.getFavorites(true))
                    },
                    { issue, imgDownload, _ ->
                        app.downloaderController.deleteIssue(issue.dbId)
                        // After deleting, the item shows the download icon again and the adapter
                        // gets the reduced list of downloads.
                        imgDownload.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download))
                        (rec.adapter as NeoFlipHarpersListEditionAdapter).setLstDownload(app.datasourceReadonly.allIssueDownloads)
                    },
                    { issue, imgDown, layoutDown, progressPdf ->
                        setDownloadStatus(issue, imgDown, layoutDown, progressPdf)
                    },
                    { issue, imgDown, layoutDown ->
                        cancelDownload(issue, imgDown, layoutDown)
                    },
                    { }
                )

                // Four columns on tablets, two otherwise.
                rec.layoutManager = GridLayoutManager(requireContext(), if (DeviceUtil.isTablet(context)) 4 else 2)

                rec.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // The tag keeps a page from being loaded twice while it is being added
                        if (!recyclerView.canScrollVertically(1) && recyclerView.tag != 1) {
                            recyclerView.tag = 1
                            loadMore()
                            // loadMore finishes before this line runs, so the tag is reset as soon
                            // as the page has been added.
                            recyclerView.tag = 0
                        }
                    }
                })
            }

            if (it.isNotEmpty()) {
                txtTitle?.text = app.datasourceReadonly.getPublishByCd(it).titulo
            } else {
                txtTitle?.text = "Todas as Edições"
            }
            (requireActivity() as NeoFlipHarpersMainActivity).setDarkMode()
        }
    }

    private fun loadMore() {
        // With 20 issues and index 8, one call adds items 8 to 15 and sets index to 16; the next
        // sets index to 24, which is clamped to 20, and adds 4 items; after that index equals the
        // size and nothing more is added.
        if (index < issuesFull.size) {
            val aux = index
            index += 8
            if (index > issuesFull.size) {
                index = issuesFull.size
            }
            val auxLst = issuesFull.subList(aux, index)
            recycler?.let {
                (it.adapter as NeoFlipHarpersListEditionAdapter).lstIssue.addAll(auxLst)
                it.adapter?.notifyItemRangeInserted(aux, auxLst.size)
            }
        }
    }

    private fun cancelDownload(
        issue: Issue,
        imgDown: ImageView,
        layoutDown: ViewGroup
    ) {
        val app: MavenFlipApp = requireActivity().application as MavenFlipApp
        // Cancelling hides the progress layout and restores the download icon on the item.
        app.downloaderController.cancelDownloadIssue(issue.dbId)
        layoutDown.visibility = View.GONE
        imgDown.visibility = View.VISIBLE
        imgDown.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download))
    }

    private fun setDownloadStatus(
        issue: Issue,
        imgDown: ImageView?,
        layoutDown: ViewGroup?,
        progressPdf: CircularProgressIndicator?
    ) {
        progressTemp = progressPdf
        imgTemp = imgDown
        layoutTemp = layoutDown

        // The indicator is tagged with this issue's ed, and its progress starts at 0 so an earlier
        // download's value is not shown.
        progressPdf?.tag = issue.ed
        progressTemp?.progress = 0
        imgTemp?.visibility = View.GONE
        layoutTemp?.visibility = View.VISIBLE
    }
}
