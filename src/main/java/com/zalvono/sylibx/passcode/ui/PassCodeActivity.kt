package com.zalvono.sylibx.passcode.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.sylibx.passcode.R
import com.zalvono.sylibx.passcode.utils.PassCodeSettings

/**
 * Asks for the passcode. Modes (extra [EXTRA_MODE]): [MODE_ENTER] unlocks the app, [MODE_SET]
 * sets a new passcode (the current one first, if any; the new one twice), [MODE_TURN_OFF] removes
 * it after the current one is entered. Finishes with RESULT_OK on success. In enter mode, back
 * sends the task to background instead of unlocking.
 */
class PassCodeActivity : AppCompatActivity() {

    private enum class Step { VERIFY, NEW, CONFIRM }

    private lateinit var mode: String
    private lateinit var step: Step
    private var newPassCode: String? = null

    private lateinit var message: TextView
    private lateinit var input: EditText
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PassCodeSettings.init(this)
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_ENTER
        if (mode != MODE_SET && !PassCodeSettings.passCodeEnable) {
            // nothing to enter or to turn off
            setResult(RESULT_OK)
            finish()
            return
        }
        setContentView(R.layout.activity_pass_code)
        message = findViewById(R.id.passcode_message)
        input = findViewById(R.id.passcode_input)
        error = findViewById(R.id.passcode_error)
        findViewById<Button>(R.id.passcode_button).setOnClickListener { submit() }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) submit()
            actionId == EditorInfo.IME_ACTION_DONE
        }
        if (mode == MODE_ENTER) {
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    moveTaskToBack(true)
                }
            })
        }
        showStep(if (PassCodeSettings.passCodeEnable) Step.VERIFY else Step.NEW)
    }

    private fun showStep(next: Step) {
        step = next
        message.setText(
            when (next) {
                Step.VERIFY -> if (mode == MODE_ENTER) R.string.passcode_enter else R.string.passcode_enter_current
                Step.NEW -> R.string.passcode_enter_new
                Step.CONFIRM -> R.string.passcode_confirm_new
            }
        )
        input.setText("")
    }

    private fun showError(resId: Int) {
        error.setText(resId)
        error.visibility = View.VISIBLE
        input.setText("")
    }

    private fun submit() {
        val code = input.text.toString()
        error.visibility = View.GONE
        when (step) {
            Step.VERIFY -> when {
                !PassCodeSettings.checkPassCode(code) -> showError(R.string.passcode_error_wrong)
                mode == MODE_TURN_OFF -> {
                    PassCodeSettings.clearPassCode()
                    succeed()
                }
                mode == MODE_SET -> showStep(Step.NEW)
                else -> succeed()
            }
            Step.NEW -> if (code.length < PassCodeSettings.MIN_LENGTH) {
                showError(R.string.passcode_error_too_short)
            } else {
                newPassCode = code
                showStep(Step.CONFIRM)
            }
            Step.CONFIRM -> if (code != newPassCode) {
                showStep(Step.NEW)
                showError(R.string.passcode_error_mismatch)
            } else {
                PassCodeSettings.setPassCode(code)
                succeed()
            }
        }
    }

    private fun succeed() {
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        const val EXTRA_MODE = "com.zalvono.sylibx.passcode.mode"
        const val MODE_ENTER = "enter"
        const val MODE_SET = "set"
        const val MODE_TURN_OFF = "turn_off"

        @JvmStatic
        fun newIntent(context: Context, mode: String): Intent =
            Intent(context, PassCodeActivity::class.java).putExtra(EXTRA_MODE, mode)
    }
}
