/*
 * Runs ContentUtil.reloadExifCache inside a modal dialog, shows its progress and reports the
 * result to a listener. onCreateDialog finds the listener, inflates the views and starts the
 * reload with three callbacks: completion, progress and a per-file trace. Completion and progress
 * updates are posted to a main-looper Handler, so views change only on the UI thread. In debug
 * builds the dialog stays open and shows a scrolling log, with a close button that is enabled once
 * the reload ends. In other builds the dialog dismisses itself when the reload ends.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import jp.dordetia.nps.BuildConfig
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.FragmentReloadExifCacheDialogBinding
import jp.dordetia.nps.util.ContentUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReloadExifCacheDialogFragment : DialogFragment() {
    /**
     * Receives the done flag and message from the completion callback, before the dialog is
     * dismissed.
     */
    interface ReloadExifCacheDialogFragmentListener {
        fun reloadFinished(result: Boolean, message: String?)
    }

    private lateinit var binding: FragmentReloadExifCacheDialogBinding
    private var _listener: ReloadExifCacheDialogFragmentListener? = null

    private val _handler = Handler(Looper.getMainLooper())
    private val _debugLock: ReentrantLock = ReentrantLock()

    /**
     * Does nothing outside the debug build type. The lock covers only the timestamp and the
     * coroutine launch; the append runs later on the main dispatcher. It needs binding, so it may
     * only run after onCreateDialog.
     */
    fun addDebugMessage(msg: String) {
        if (BuildConfig.BUILD_TYPE != "debug") return
        _debugLock.withLock {
            val dtf = DateTimeFormatter.ofPattern("HH:mm:ss")
            val msg2 = "${dtf.format(LocalDateTime.now())}: $msg"
            CoroutineScope(Dispatchers.Main).launch {
                val debug = binding.debugMessageLayout.findViewById<TextView>(R.id.debugText)
                debug.text = "${debug.text}\n$msg2"
                // スクロールして最終行を表示する
                val scrollAmount = (debug.layout?.getLineBottom(debug.layout.lineCount - 1)
                    ?: 0) - debug.height
                // For example, if the last line's bottom is 900px and the view is 300px tall, it
                // scrolls to 600. When the text fits, or there is no layout yet, it scrolls to 0.
                if (scrollAmount > 0) {
                    debug.scrollTo(0, scrollAmount)
                } else {
                    debug.scrollTo(0, 0)
                }
            }
        }
    }

    companion object {
        fun newInstance(): ReloadExifCacheDialogFragment = ReloadExifCacheDialogFragment()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The parent fragment takes precedence over the activity. The `as` cast throws
        // ClassCastException if the chosen host does not implement the interface.
        _listener = when {
            parentFragment != null -> parentFragment as ReloadExifCacheDialogFragmentListener
            activity != null -> activity as ReloadExifCacheDialogFragmentListener
            else -> null
        }
        val dialog = Dialog(activity as Context, R.style.CustomDialog)
        binding = FragmentReloadExifCacheDialogBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)
        binding.dialogHeader.toolbar.title = "キャッシュデータ更新中"
        dialog.window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        if (BuildConfig.BUILD_TYPE == "debug") {
            binding.debugMessageLayout.visibility = View.VISIBLE
            binding.debugMessageLayout.findViewById<TextView>(R.id.debugText).movementMethod =
                ScrollingMovementMethod.getInstance()
            // The button stays disabled until the completion callback enables it, so the log stays
            // on screen while the reload runs.
            binding.debugMessageLayout.findViewById<Button>(R.id.closeButton).isEnabled = false
            binding.debugMessageLayout.findViewById<Button>(R.id.closeButton).setOnClickListener {
                dialog.dismiss()
            }
        }
        // The lambdas are passed in this order: completion (done, message), progress (message,
        // value) and trace (prefix, file name).
        ContentUtil.reloadExifCache(
            activity as Context,
                { done, message ->
                    _handler.post {
                        _listener?.reloadFinished(done, message)
                        if (BuildConfig.BUILD_TYPE == "debug") {
                            // Only failures are logged, and a null message adds a line with just
                            // the timestamp.
                            if (!done) addDebugMessage(message ?: "")
                            binding.debugMessageLayout.findViewById<Button>(R.id.closeButton).isEnabled =
                                true
                        } else {
                            dialog.dismiss()
                        }
                    }
                },
                { message, progressValue ->
                    _handler.post {
                        binding.progressLayout.progressMessageTextView.text = message
                        binding.progressLayout.progressBar.progress = progressValue
                    }
                },{ prefix, fileName ->
                if (BuildConfig.BUILD_TYPE == "debug") {
                    // This callback is not posted through the handler, because addDebugMessage
                    // moves its own view update to the main thread.
                    addDebugMessage("$prefix $fileName")
                }
            }
        )
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
