package com.zalvono.dschat.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.dschat.ui.fragment.PrefEncryptFragment
import com.zalvono.dschat.ui.fragment.PrefFragment
import com.zalvono.sylib.ui3.fragment.IfTitleFragment

/**
 * Hosts a settings screen: Settings ([PrefFragment]), or Encryption ([PrefEncryptFragment]) when
 * the [EXTRA_ENCRYPT] extra is true. The title is the screen's.
 */
class PreferenceActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ENCRYPT = "encrypt"
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragment = fragmentManager.findFragmentById(android.R.id.content)
            ?: (if (intent.getBooleanExtra(EXTRA_ENCRYPT, false)) PrefEncryptFragment() else PrefFragment())
                .also { fragmentManager.beginTransaction().add(android.R.id.content, it).commit() }
        setTitle((fragment as IfTitleFragment).titleResId)
    }
}
