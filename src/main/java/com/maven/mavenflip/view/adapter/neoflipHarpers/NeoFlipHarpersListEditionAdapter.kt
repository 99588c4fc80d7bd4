/*
 * Binds each Issue in lstIssue to a list row that shows its edition code, a favorite icon and a
 * download or remove icon. Favorite and downloaded state come from membership in lstBests and
 * lstDownload, which the caller swaps through the setters. Taps go to the caller's callbacks. The
 * favorite tap first writes the database, and the download tap first starts PdfController before
 * onDownload receives the row's views and progress indicator.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue

class NeoFlipHarpersListEditionAdapter(
    val lstIssue: ArrayList<Issue>,
    private var lstBests: List<Issue>,
    private var lstDownload: List<Issue>,
    val onOpen: (Issue) -> Unit,
    val onFavorite: (Issue, ImageView) -> Unit,
    val onRemove: (Issue, ImageView, ViewGroup) -> Unit,
    val onDownload: (Issue, ImageView, ViewGroup, CircularProgressIndicator) -> Unit,
    val onCancel: (Issue, ImageView, ViewGroup) -> Unit,
    val onLongPress: (Issue) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun setLstBests(lstBests: List<Issue>) {
        this.lstBests = lstBests
        // Every row is rebound, so each row's icons and click handlers pick up the new membership.
        notifyDataSetChanged()
    }

    fun setLstDownload(lstDownload: List<Issue>) {
        this.lstDownload = lstDownload
        notifyDataSetChanged()
    }

    override fun getItemCount() = lstIssue.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_neo_flip_harpers_edition, parent, false)
    ) {}

    /**
     * Rows are recycled, so every bind resets the icons, hides the progress layout and shows the
     * download icon again.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = with(holder.itemView) {
        val issue = lstIssue[position]
        val app = context.applicationContext as MavenFlipApp
        val imgFavorite = findViewById<ImageView>(R.id.imgFavorite)!!
        val imgDown = findViewById<ImageView>(R.id.imgDownload)!!
        val layoutDown = findViewById<ViewGroup>(R.id.layoutDownload)!!
        // Membership uses Issue data-class equality, so a listed issue with any differing field
        // does not count.
        val favorite = issue in lstBests
        val downloaded = issue in lstDownload

        findViewById<TextView>(R.id.txtEdition)!!.text = issue.ed
        imgFavorite.setImageResource(if (favorite) R.drawable.ic_neoflip_harpers_favorite_on else R.drawable.ic_neoflip_harpers_favorite_off)
        imgDown.setImageResource(if (downloaded) R.drawable.ic_neoflip_harpers_remove_edition else R.drawable.ic_neoflip_harpers_download)
        imgDown.visibility = View.VISIBLE
        layoutDown.visibility = View.GONE

        setOnClickListener { onOpen(issue) }
        setOnLongClickListener { onLongPress(issue); true }
        imgFavorite.setOnClickListener {
            // favorite was captured at bind time, so each tap stores the opposite of the state
            // seen at the last bind.
            app.datasourceReadonly.setFavorite(issue.dbId, !favorite)
            onFavorite(issue, imgFavorite)
        }
        imgDown.setOnClickListener {
            if (downloaded) {
                onRemove(issue, imgDown, layoutDown)
            } else {
                // The download starts before onDownload runs, so the callback only updates the
                // views.
                app.downloaderController.downloadIssue(issue)
                onDownload(issue, imgDown, layoutDown, findViewById(R.id.progressPdf)!!)
            }
        }
        // Tapping the progress layout hands the cancel decision to the caller.
        layoutDown.setOnClickListener { onCancel(issue, imgDown, layoutDown) }
    }
}
