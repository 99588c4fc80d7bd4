/*
 * Hosts the edition list fragment in the content view, passing the intent's publication code on.
 * setDarkMode applies the stored theme preference to this activity alone.
 */
package com.maven.mavenflip.view.activity.neoflipHarpers

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListEditionFragment

class NeoFlipHarpersMainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second list.
        if (savedInstanceState == null) {
            val fragment = NeoFlipHarpersListEditionFragment()
            // A missing extra becomes an empty string, so the fragment always receives a non-null
            // code.
            fragment.arguments = Bundle().apply { putString("cd", intent.getStringExtra("cd") ?: "") }
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    fun setDarkMode() {
        val dark = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("darkMode", false)
        // Sets the night mode for this activity's delegate only, from the "darkMode" flag in the
        // "settings" preferences; false when the flag is unset.
        delegate.localNightMode = if (dark) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
    }
}
