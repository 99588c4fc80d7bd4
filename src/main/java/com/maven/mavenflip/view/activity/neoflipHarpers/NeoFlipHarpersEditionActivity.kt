/*
 * Opens a single edition: the intent carries the publication code and the edition code, and the
 * title is the publication's titulo followed by the edition code. openEdition builds that intent
 * and starts the activity.
 */
package com.maven.mavenflip.view.activity.neoflipHarpers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.MavenFlipApp

class NeoFlipHarpersEditionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "cd" extra is required; !! throws if it is absent. The code must also exist in
        // publish.
        val publish = (application as MavenFlipApp).datasourceReadonly.getPublishByCd(intent.getStringExtra("cd")!!)
        title = "${publish.titulo} ${intent.getStringExtra("ed")}"
    }

    companion object {
        /**
         * Only cd and ed travel in the intent.
         */
        fun openEdition(context: Context, cd: String, ed: String, page: Int?) = context.startActivity(
            Intent(context, NeoFlipHarpersEditionActivity::class.java).putExtra("cd", cd).putExtra("ed", ed)
        )
    }
}
