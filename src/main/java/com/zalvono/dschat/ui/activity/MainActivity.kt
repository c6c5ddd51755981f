package com.zalvono.dschat.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.zalvono.dschat.App
import com.zalvono.dschat.R
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.injection.component.UserComponent
import com.zalvono.sylibx.login.model.LoginData

/**
 * The launcher. Without a signed-in account it opens [LoginActivity] and finishes (the sign-in
 * comes back here); signed in, it shows the account and its channel list.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = PreferencesHelper(this, Gson()).account
        if (account == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.account_info).text =
            getString(R.string.signed_in_as, account.account, account.userInputAddress)

        val app = App.getInstance(this)
        val component = app.userComponent ?: app.createUserComponent(this) ?: return
        showChannels(account, component)
    }

    /** Lists the account's channels, ordered by the comparators with the stored sort method. */
    private fun showChannels(account: LoginData, component: UserComponent) {
        TODO("GAPS §6")
    }
}
