/*
 * Shows the detail screen for one Marintik record passed in as a Parcelable argument. It displays
 * the title, image, description, a pamphlet link and a download button. newInstance stores the
 * record in the arguments, and onCreateView must inflate the binding before onActivityCreated
 * reads the record and fills the views. onActivityCreated also clears the record's new flag in the
 * database on a coroutine and asks the view model to load GPX entries, whose observer enables
 * downloading only when at least one entry exists. A portrait and a landscape download layout
 * share one handler, and only one of them is visible at a time.
 */
package jp.dordetia.nps.fragment

import android.content.res.Configuration
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.squareup.picasso.Picasso
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.FragmentMarintikDetailBinding
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Marintik
import jp.dordetia.nps.db.entity.MarintikGpx
import jp.dordetia.nps.util.Util
import jp.dordetia.nps.viewmodel.MarintikDetailViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 詳細情報表示フラグメント
 */
class MarintikDetailFragment : Fragment() {

    companion object {
        /** 引数キー：Marintik */
        const val BUNDLE_KEY_MARINTIK = "BUNDLE_KEY_MARINTIK"

        /**
         * The fragment gets its record only through this method: a fragment created directly has
         * null arguments, so the !! reads in onActivityCreated would throw.
         */
        fun newInstance(marintik: Marintik): MarintikDetailFragment {
            val fragment = MarintikDetailFragment()
            val args = Bundle()
            args.putParcelable(BUNDLE_KEY_MARINTIK, marintik)
            fragment.arguments = args
            return fragment
        }
    }

    /** ビューバインディング */
    private lateinit var binding: FragmentMarintikDetailBinding

    /** 引数：Marintik */
    private var _marintik: Marintik? = null
    /** ビューモデル */
    private lateinit var _viewModel: MarintikDetailViewModel
    /** 表示カレントGPXリスト */
    private var _marintikGpxes: MutableList<MarintikGpx> = mutableListOf()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // オプションメニュー使用
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // バインディングインフレート
        binding = FragmentMarintikDetailBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // 引数取得
        _marintik = arguments?.getParcelable(MarintikDetailFragment.BUNDLE_KEY_MARINTIK)

        // タイトル表示
        activity?.title = _marintik!!.title

        // 画面向きに応じたダウンロードレイアウト切替
        if (Util.screenOrientationIsPortrait(requireContext())) {
            // Both layouts hold their own download button, and onConfigurationChanged repeats this
            // same toggle.
            binding.vDownloadLayout.visibility = View.VISIBLE
            binding.hDownloadLayout.visibility = View.GONE
        } else {
            binding.vDownloadLayout.visibility = View.GONE
            binding.hDownloadLayout.visibility = View.VISIBLE
        }

        // 画像表示
        if (_marintik!!.image != null) {
            // The image name is put into a fixed base URL with format, and Picasso loads it into
            // the view. A record with no image shows the broken-image drawable instead.
            binding.imageView.let { iv ->
                val imageUrl = "https://assets.example/gpxdl/%s".format(_marintik!!.image)
                Picasso.get()
                    .load(Uri.parse(imageUrl))
                    .into(iv)
            }
        }
        else {
            binding.imageView.setImageResource(R.drawable.ic_broken_image)
        }
        // テキスト表示
        binding.descriptionTextView.text = _marintik!!.description ?: ""

        // パンフレットボタン
        binding.pamphletButton.let { b ->
            b.isEnabled = _marintik!!.url != null
            // The button is disabled when url is null, and the listener checks url again before
            // building an ACTION_VIEW intent that hands the URI to another app.
            b.setOnClickListener {
                if (_marintik!!.url != null) {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(_marintik!!.url)
                    }
                    startActivity(intent)
                }
            }
        }

        // ダウンロードボタン
        binding.vDownloadButton.setOnClickListener { execImport() }
        // Both buttons open the same import dialog.
        binding.hDownloadButton.setOnClickListener { execImport() }

        // 新着フラグを消す
        GlobalScope.launch {
            // The shared Marintik object is changed in place and then written through the DAO. The
            // coroutine runs on GlobalScope, so it is not cancelled when the fragment goes away.
            _marintik!!.isNew = false
            MyDatabase.subDb.marintikDao().update(_marintik!!)
        }

        // ダウンロード不可表示
        binding.vDownloadButton.text = "準備中"
        // The buttons start disabled with placeholder text until the observer receives a non-empty
        // list.
        binding.vDownloadButton.isEnabled = false
        binding.hDownloadButton.text = "準備中"
        binding.hDownloadButton.isEnabled = false

        // ビューモデル生成
        _viewModel = ViewModelProviders.of(this).get(MarintikDetailViewModel::class.java)
        // 表示カレントGPXリスト監視登録
        _viewModel.marintikGpxes.observe(viewLifecycleOwner, {
            // Each emission replaces the whole list. For example, three entries enable both
            // buttons, and a later empty list disables them again.
            _marintikGpxes.clear()
            val marintikGpxes = ArrayList(it)
            _marintikGpxes.addAll(marintikGpxes)

            if (_marintikGpxes.isEmpty()) {
                // ダウンロード不可表示
                binding.vDownloadButton.text = "準備中"
                binding.vDownloadButton.isEnabled = false
                binding.hDownloadButton.text = "準備中"
                binding.hDownloadButton.isEnabled = false
            }
            else {
                // ダウンロード可能表示
                binding.vDownloadButton.text = "ダウンロード"
                binding.vDownloadButton.isEnabled = true
                binding.hDownloadButton.text = "ダウンロード"
                binding.hDownloadButton.isEnabled = true
            }
        })
        // 表示カレントGPX読み込み
        _viewModel.loadMarintiGpxes(_marintik!!)
    }

    /**
     * ダウンロード、インポートダイアログ表示
     */
    private fun execImport() {
        // The dialog gets the same record and is shown on the child fragment manager, tagged with
        // its class's simple name.
        val dialog = GpxDownloadDialogFragment.newInstance(
            _marintik!!
        )
        // ダイアログ表示
        dialog.show(childFragmentManager, GpxDownloadDialogFragment::class.simpleName)
    }

    /**
     * The download layout matches the current orientation here, just as it does in
     * onActivityCreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (Util.screenOrientationIsPortrait(requireContext())) {
            binding.vDownloadLayout.visibility = View.VISIBLE
            binding.hDownloadLayout.visibility = View.GONE
        }
        else {
            binding.vDownloadLayout.visibility = View.GONE
            binding.hDownloadLayout.visibility = View.VISIBLE
        }
    }

    /**
     * 詳細画面フラグメントリスナー
     */
    interface MarintikDetailFragmentListener {
        /**
         * GPXインポート成功時に呼び出される
         */
        fun gpxImported()
    }

}
