/*
 * Displays one S-guide image whose file name arrives as an intent extra.
 * SGuideUtil.loadSguideImage receives a success callback and an error callback. On success, the
 * bitmap is posted to the main-thread handler, which hides the message and shows the image. On
 * error, the message text is shown with a load error and the image is hidden. Up and back both
 * finish with RESULT_OK and no extras.
 */
package jp.dordetia.nps

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import jp.dordetia.nps.databinding.ActivitySguideImageViewerBinding
import jp.dordetia.nps.util.SGuideUtil
import jp.dordetia.nps.util.Util

class SGuideImageViewerActivity : BaseActivity() {
    companion object {
        const val SGUIDE_FILENAME_KEY = "SGUIDE_FILENAME"
    }

    private lateinit var binding: ActivitySguideImageViewerBinding

    /**
     * Empty when the extra is missing; that empty name is still passed to the loader.
     */
    private var _sguideFileName = ""

    /**
     * Bound to the main looper so the success callback can update views from whatever thread the
     * loader invokes it on.
     */
    private val _handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySguideImageViewerBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

//        サポートアクションバーにToolbarをセット
        setSupportActionBar(binding.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Sガイド"

        _sguideFileName = intent.getStringExtra(SGUIDE_FILENAME_KEY) ?: ""

        SGuideUtil.loadSguideImage(this, _sguideFileName, { bitmap: Bitmap ->
            _handler.post {
                binding.messageTextView.visibility = View.GONE
                binding.imageView.visibility = View.VISIBLE
                binding.imageView.setImageBitmap(bitmap)
            }
        }, {
            // The error path shows the message view and hides the image view, the reverse of the
            // success path.
            Log.d(SGuideImageViewerActivity::class.simpleName, "error")
            binding.messageTextView.visibility = View.VISIBLE
            binding.imageView.visibility = View.GONE
            binding.messageTextView.text = "読み込みエラー"
        })
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val intent = Intent()
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The superclass handler runs first. Back always finishes here because this activity pushes no
     * fragments, and false is returned for every key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyDown(keyCode, event)
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Util.updateToolbar(binding.toolbar)
    }
}
