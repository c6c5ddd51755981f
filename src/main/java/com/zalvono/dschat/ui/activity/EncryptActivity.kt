package com.zalvono.dschat.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.dschat.R

/**
 * The passphrase screens of end-to-end encryption, chosen by the `encryptOption` extra:
 * 9000 set up (new key pair, passphrase twice), 9001 decrypt (passphrase, to get the private key
 * back), 9002 change passphrase (old, then new twice), 9003 renew the key pair (passphrase).
 * Finishes with RESULT_OK when the keys changed; an unknown option finishes at once, canceled.
 */
class EncryptActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ENCRYPT_OPTION = "encryptOption"

        const val OPTION_SETUP = 9000
        const val OPTION_DECRYPT = 9001
        const val OPTION_CHANGE = 9002
        const val OPTION_RENEW = 9003
    }

    var encryptOption: Int = 0
        private set

    private lateinit var mOldPassphrase: EditText
    private lateinit var mPassphrase: EditText
    private lateinit var mConfirmPassphrase: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        encryptOption = intent.getIntExtra(EXTRA_ENCRYPT_OPTION, 0)
        if (encryptOption !in OPTION_SETUP..OPTION_RENEW) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        setContentView(R.layout.activity_encrypt)

        mOldPassphrase = findViewById(R.id.old_passphrase)
        mPassphrase = findViewById(R.id.passphrase)
        mConfirmPassphrase = findViewById(R.id.confirm_passphrase)
        val description = findViewById<TextView>(R.id.encrypt_description)
        val submit = findViewById<Button>(R.id.encrypt_submit)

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

        submit.setOnClickListener { onSubmit() }
    }

    private fun onSubmit() {
        if (!validate()) return
        val oldPassphrase = mOldPassphrase.text.toString()
        val passphrase = mPassphrase.text.toString()
        when (encryptOption) {
            OPTION_SETUP -> setupKeyPair(passphrase)
            OPTION_DECRYPT -> decryptPrivateKey(passphrase)
            OPTION_CHANGE -> changePassphrase(oldPassphrase, passphrase)
            OPTION_RENEW -> renewKeyPair(passphrase)
        }
    }

    /** Marks the first empty or mismatching field; true when all the visible fields are fine. */
    private fun validate(): Boolean {
        if (mOldPassphrase.visibility == View.VISIBLE && mOldPassphrase.text.isEmpty()) {
            mOldPassphrase.error = getString(R.string.encrypt_error_empty_passphrase)
            return false
        }
        if (mPassphrase.text.isEmpty()) {
            mPassphrase.error = getString(R.string.encrypt_error_empty_passphrase)
            return false
        }
        if (mConfirmPassphrase.visibility == View.VISIBLE &&
            mConfirmPassphrase.text.toString() != mPassphrase.text.toString()
        ) {
            mConfirmPassphrase.error = getString(R.string.encrypt_error_passphrase_mismatch)
            return false
        }
        return true
    }

    /** 9000: makes a key pair, uploads the public key and the passphrase-encrypted private key. */
    private fun setupKeyPair(passphrase: String) {
        TODO("GAPS §9")
    }

    /** 9001: downloads the encrypted private key and decrypts it with the passphrase. */
    private fun decryptPrivateKey(passphrase: String) {
        TODO("GAPS §9")
    }

    /** 9002: encrypts the private key again with the new passphrase and uploads it. */
    private fun changePassphrase(oldPassphrase: String, newPassphrase: String) {
        TODO("GAPS §9")
    }

    /** 9003: replaces the key pair with a new one protected by the passphrase. */
    private fun renewKeyPair(passphrase: String) {
        TODO("GAPS §9")
    }
}
