/*
 * Shows a dialog that offers to download and import a marintik's GPX files, and shows how many
 * items of each kind were found. The view model downloads the files and reports them through
 * LiveData into a local file map; the import button only becomes usable once that map is
 * non-empty. The import reads a snapshot of the cached files on GlobalScope, then switches to the
 * main thread to re-enable the buttons, show a toast, notify the host activity and dismiss.
 * Closing clears the cached GPX files and cancels through the listener, and a failed download
 * shows an alert and dismisses.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import java.io.File
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.FragmentGpxDownloadDialogBinding
import jp.dordetia.nps.db.entity.Marintik
import jp.dordetia.nps.db.entity.MarintikGpx
import jp.dordetia.nps.util.GpxUtil
import jp.dordetia.nps.viewmodel.GpxDownloadDialogViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GpxDownloadDialogFragment: DialogFragment() {
  private lateinit var binding: FragmentGpxDownloadDialogBinding
  private lateinit var _viewModel: GpxDownloadDialogViewModel
  /**
   * Read from the arguments in onCreateDialog and then dereferenced with !!, so the fragment must
   * be built through newInstance.
   */
  private var _marintik: Marintik? = null
  /**
   * Mirrors the view model's file map: each observer emission replaces its whole content, and its
   * values are the files the import reads.
   */
  internal val _marintikGpxFileMap = mutableMapOf<MarintikGpx,File>()
  /** Set once the import starts; the instance outlives a recreation of its activity. */
  private var _importing = false

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    this._marintik = arguments?.getParcelable(BUNDLE_KEY_MARINTIK)
    // Kept across activity recreation (e.g. rotation), so that a running import reports to the
    // live activity and dialog.
    retainInstance = true

    // Null when the activity does not implement the listener; the cancel calls are then skipped.
    val listener = activity as? GpxDownloadDialogFragmentListener
    val dialog = Dialog(requireActivity(), R.style.CustomDialog)
    binding = FragmentGpxDownloadDialogBinding.inflate(layoutInflater)
    dialog.setContentView(binding.root)

    binding.dialogHeader.toolbar.title =  "GPXダウンロード"
    dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
    binding.dialogHeader.toolbar.setNavigationIcon(R.drawable.ic_back)
    // Unlike the close button, this path cancels without clearing the cached GPX files.
    binding.dialogHeader.toolbar.setNavigationOnClickListener {
      listener?.cancelGpxImport()

      dialog.dismiss()
    }

    binding.textView.text = this._marintik!!.title + "のGPXをダウンロードして取り込みますか？"
    binding.closeButton.setOnClickListener {
      val cacheDir = requireContext()
      GpxUtil.clearCacheGpxFiles(cacheDir)

      listener?.cancelGpxImport()

      dialog.dismiss()
    }
    binding.importButton.setOnClickListener {
      binding.importButton.isEnabled = false
      binding.closeButton.isEnabled = false
      _importing = true

      // Copied to a list before launching, so an observer update that clears the map cannot change
      // what the loop iterates.
      val files = this._marintikGpxFileMap.values.toList()
      val ctx = requireContext()
      GlobalScope.launch {
        files.forEach { file ->
          GpxUtil.importCacheGpx(ctx, file)
          Log.d(MarintikDetailFragment::class.simpleName, file.toString())
        }
        Log.d(MarintikDetailFragment::class.simpleName, "end")
        // Views may only be touched on the main thread. The activity is looked up again here
        // rather than using the earlier listener, so after a recreation the current activity is
        // the one notified.
        withContext(Dispatchers.Main) {
          //　GUI操作系の処理
          binding.importButton.isEnabled = true
          binding.closeButton.isEnabled = true

          Toast.makeText(ctx, "インポート完了", Toast.LENGTH_SHORT).show()

          (activity as? GpxDownloadDialogFragmentListener)?.gpxImported()

          this@GpxDownloadDialogFragment.dialog?.dismiss()
        }
      }
    }
    dialog.setCanceledOnTouchOutside(false)

    // Import stays disabled until the file map observer reports at least one downloaded file.
    // A dialog recreated during the import keeps both buttons disabled.
    binding.importButton.isEnabled = false
    binding.closeButton.isEnabled = !_importing

    _viewModel = ViewModelProviders.of(this).get(GpxDownloadDialogViewModel::class.java)
    // Observes with the fragment as lifecycle owner. Import is enabled only when no import is
    // running and at least one file arrived.
    _viewModel.marintikGpxFileMap.observe(this, {
      _marintikGpxFileMap.clear()
      _marintikGpxFileMap.putAll(it)
      binding.importButton.isEnabled = !_importing && !this._marintikGpxFileMap.isEmpty()
    })

    // The first, second and third counts drive the my-point, plan and record rows. A zero hides
    // its row; for example, third = 3 shows the record row with "3件". The plan row is shown only
    // when MyEnvironment.isNps() is true.
    _viewModel.marintikGpxItemCounts.observe(this, { triple ->
      if (triple.first == 0) {
        this.binding.myPointRow.visibility = View.GONE
      } else {
        this.binding.myPointTextView.text = "${triple.first}件"
        this.binding.myPointRow.visibility = View.VISIBLE
      }
      if(MyEnvironment.isNps()) {
        if (triple.second == 0) {
          this.binding.planRow.visibility = View.GONE
        } else {
          this.binding.planTextView.text = "${triple.second}件"
          this.binding.planRow.visibility = View.VISIBLE
        }
      } else {
        this.binding.planRow.visibility = View.GONE
      }
      if (triple.third == 0) {
        this.binding.recordRow.visibility = View.GONE
      } else {
        this.binding.recordTextView.text = "${triple.third}件"
        this.binding.recordRow.visibility = View.VISIBLE
      }
    })

    // A new download would clear the cached files that the running import still reads.
    if (!_importing) _viewModel.loadMarintiGpxes(this._marintik!!) {
      // The callback switches to the main thread before it builds the failure alert, then
      // dismisses this dialog.
      GlobalScope.launch(Dispatchers.Main) {
        AlertDialog.Builder(requireActivity())
          .setTitle("ダウンロード失敗")
          .setMessage("GPXファイルのダウンロードに失敗しました。お手数ですが、通信環境の確認や時間を変えてから再度お試しください")
          .setNegativeButton(R.string.close, null)
          .show()

        dialog.dismiss()
      }
    }

    return dialog
  }

  /**
   * Implemented by the host activity: cancelGpxImport runs on close or back, and gpxImported runs
   * after every file has been imported.
   */
  interface GpxDownloadDialogFragmentListener {
    fun cancelGpxImport()
    fun gpxImported()
  }

  companion object {
    const val BUNDLE_KEY_MARINTIK = "BUNDLE_KEY_MARINTIK"
    /**
     * Stores the marintik as a Parcelable under BUNDLE_KEY_MARINTIK, which is the key
     * onCreateDialog reads it back from.
     */
    fun newInstance(marintik: Marintik): GpxDownloadDialogFragment {
      val fragment = GpxDownloadDialogFragment()
      val bundle = Bundle()
      bundle.putParcelable(BUNDLE_KEY_MARINTIK, marintik)
      fragment.arguments = bundle
      return fragment
    }
  }
}
