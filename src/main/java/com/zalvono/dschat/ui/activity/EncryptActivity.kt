/*
 * onCreate checks the option and the user component, then picks the title, the description and the
 * visible fields for the option. Submitting first validates the visible fields. updateKeys then
 * runs on an io thread, and the result comes back on the main thread. On success the returned pair
 * is stored in preferences before the event is posted and the activity finishes. A wrong
 * passphrase marks a field; any other error is logged and shown as a toast. The submit button is
 * off while the work runs.
 */
package com.zalvono.dschat.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.dschat.App
import com.zalvono.dschat.R
import com.zalvono.dschat.data.event.PasscodeEvent
import com.zalvono.dschat.data.key.SyKeyPair
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.remote.KeyApi
import com.zalvono.dschat.injection.component.UserComponentImpl
import com.zalvono.dschat.util.LoggerUtil
import org.bouncycastle.crypto.InvalidCipherTextException
import org.greenrobot.eventbus.EventBus
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The passphrase screens of end-to-end encryption, chosen by the `encryptOption` extra:
 * 9000 set up (new key pair, passphrase twice), 9001 decrypt (passphrase, to get the private key
 * back), 9002 change passphrase (old, then new twice), 9003 renew the key pair (passphrase).
 * The private key is kept on the server sealed with the passphrase. Finishes with RESULT_OK and a
 * "key_update" [PasscodeEvent] when the keys changed; an unknown option or no signed-in user
 * finishes at once, canceled.
 */
class EncryptActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ENCRYPT_OPTION = "encryptOption"

        const val OPTION_SETUP = 9000
        const val OPTION_DECRYPT = 9001
        const val OPTION_CHANGE = 9002
        const val OPTION_RENEW = 9003
    }

    /**
     * Set once in onCreate; it decides the visible fields, the work in updateKeys and which field
     * a wrong passphrase marks.
     */
    private var encryptOption = 0

    private lateinit var mOldPassphrase: EditText
    private lateinit var mPassphrase: EditText
    private lateinit var mConfirmPassphrase: EditText
    private lateinit var mSubmit: Button
    private lateinit var mPreferencesHelper: PreferencesHelper
    private lateinit var mKeyApi: KeyApi
    /**
     * Held so onDestroy can unsubscribe, keeping the result from reaching a finished activity.
     */
    private var mSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        encryptOption = intent.getIntExtra(EXTRA_ENCRYPT_OPTION, 0)
        // The safe cast gives null when no user is signed in, which the next check turns into a
        // canceled finish.
        val component = App.getInstance(this).userComponent as UserComponentImpl?
        if (encryptOption !in OPTION_SETUP..OPTION_RENEW || component == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        setContentView(R.layout.activity_encrypt)
        mPreferencesHelper = component.preferencesHelper()
        // Throws if the component has no account or the account has no base URL.
        mKeyApi = KeyApi(component.account!!.baseUrl!!, component.apiManager(), component.okHttpClient)

        mOldPassphrase = findViewById(R.id.old_passphrase)
        mPassphrase = findViewById(R.id.passphrase)
        mConfirmPassphrase = findViewById(R.id.confirm_passphrase)
        val description = findViewById<TextView>(R.id.encrypt_description)
        mSubmit = findViewById(R.id.encrypt_submit)

        val (titleRes, descriptionRes) = when (encryptOption) {
            OPTION_SETUP -> R.string.encrypt_setup_passphrase to R.string.encrypt_setup_description
            OPTION_DECRYPT -> R.string.encrypt_decrypt to R.string.encrypt_decrypt_description
            OPTION_CHANGE -> R.string.encrypt_change_passphrase to R.string.encrypt_change_description
            else -> R.string.encrypt_renew_key to R.string.encrypt_renew_description
        }
        setTitle(titleRes)
        description.setText(descriptionRes)

        // The old passphrase is asked only when changing it; a new one is typed twice.
        mOldPassphrase.visibility = if (encryptOption == OPTION_CHANGE) View.VISIBLE else View.GONE
        mConfirmPassphrase.visibility =
            if (encryptOption == OPTION_SETUP || encryptOption == OPTION_CHANGE) View.VISIBLE else View.GONE
        mPassphrase.setHint(
            if (encryptOption == OPTION_CHANGE) R.string.encrypt_new_passphrase else R.string.encrypt_passphrase
        )

        mSubmit.setOnClickListener { onSubmit() }
    }

    private fun onSubmit() {
        if (!validate()) return
        // The texts are read on the main thread, so the io callable never touches views.
        val oldPassphrase = mOldPassphrase.text.toString()
        val passphrase = mPassphrase.text.toString()
        // Off until the result comes back, so a second tap cannot start a second run; only the
        // error path turns it back on.
        mSubmit.isEnabled = false
        mSubscription = Observable.fromCallable { updateKeys(oldPassphrase, passphrase) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ keyPair ->
                mPreferencesHelper.keyPair = keyPair
                EventBus.getDefault().post(PasscodeEvent(PasscodeEvent.ACTION_KEY_UPDATE))
                setResult(Activity.RESULT_OK)
                finish()
            }, { error ->
                mSubmit.isEnabled = true
                // This exception is taken as a wrong passphrase. When changing, the passphrase
                // that was opened is the old one, so that field is marked.
                if (error is InvalidCipherTextException) {
                    val field = if (encryptOption == OPTION_CHANGE) mOldPassphrase else mPassphrase
                    field.error = getString(R.string.encrypt_error_wrong_passphrase)
                } else {
                    LoggerUtil.e("encrypt option $encryptOption failed", error)
                    Toast.makeText(this, R.string.encrypt_error_failed, Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onDestroy() {
        mSubscription?.unsubscribe()
        super.onDestroy()
    }

    /**
     * Runs the option against the key pair on the server and returns the pair to keep. Setting up
     * when the server already holds a key keeps only its public key (decrypt then applies).
     */
    @WorkerThread
    private fun updateKeys(oldPassphrase: String, passphrase: String): SyKeyPair {
        // Null when the server holds no key; otherwise a pair of the public key and the sealed
        // private key.
        val stored = mKeyApi.get()
        if (encryptOption == OPTION_SETUP) {
            // With no stored key, a new pair is sealed and uploaded. With a stored key, only its
            // public key is kept, and the entered passphrase goes unused.
            return if (stored == null) upload(SyKeyPair.generate(), passphrase, 1) else SyKeyPair(stored.first)
        }
        // Decrypt, change and renew all need a stored key; without one the IllegalStateException
        // takes the toast path.
        val (publicKey, sealed) = stored ?: throw IllegalStateException("no key on the server")
        return when (encryptOption) {
            OPTION_DECRYPT -> SyKeyPair(publicKey, SyKeyPair.open(sealed, passphrase))
            // Opens with the old passphrase and uploads the same pair sealed with the new one; a
            // wrong old passphrase throws before any upload.
            OPTION_CHANGE -> upload(SyKeyPair(publicKey, SyKeyPair.open(sealed, oldPassphrase)), passphrase, 1)
            else -> {
                // Opened only to check the passphrase and then dropped; a wrong one throws here,
                // so the stored key stays as it was.
                SyKeyPair.open(sealed, passphrase)
                upload(SyKeyPair.generate(), passphrase, 2)
            }
        }
    }

    private fun upload(keyPair: SyKeyPair, passphrase: String, version: Int): SyKeyPair {
        // Both keys must be present, which holds for the pairs from generate or from open that
        // reach here.
        mKeyApi.set(keyPair.publicKey!!, SyKeyPair.seal(keyPair.privateKey!!, passphrase), version)
        return keyPair
    }

    /** Marks the first empty or mismatching field; true when all the visible fields are fine. */
    private fun validate(): Boolean {
        // Checks run in field order, old, then new, then confirm, so only the first failing field
        // gets an error.
        if (mOldPassphrase.visibility == View.VISIBLE && mOldPassphrase.text.isEmpty()) {
            mOldPassphrase.error = getString(R.string.encrypt_error_empty_passphrase)
            return false
        }
        if (mPassphrase.text.isEmpty()) {
            mPassphrase.error = getString(R.string.encrypt_error_empty_passphrase)
            return false
        }
        // Only for setup and change. For example, "abc" against "abd" marks the confirm field.
        if (mConfirmPassphrase.visibility == View.VISIBLE &&
            mConfirmPassphrase.text.toString() != mPassphrase.text.toString()
        ) {
            mConfirmPassphrase.error = getString(R.string.encrypt_error_passphrase_mismatch)
            return false
        }
        return true
    }
}
