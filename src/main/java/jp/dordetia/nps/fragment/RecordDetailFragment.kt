/*
 * Shows one stored track record and lets the user edit it. The record is loaded by id through the
 * view model and fills the form. That emission then starts the photo load and the point load,
 * whose observer shows the speeds and appends the points to the already loaded record. Name, memo,
 * visibility, cover image and hidden photos are held on the record in memory and written back by
 * save on home, share or back-key release. Line style changes from the line dialog are written at
 * once. Tapping a gallery photo opens a full-screen viewer whose overlay can set the cover image
 * or hide the photo.
 */
package jp.dordetia.nps.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mapbox.mapboxsdk.geometry.LatLng
import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer

import java.util.concurrent.locks.ReentrantLock

import jp.dordetia.nps.R
import jp.dordetia.nps.adapter.GalleryListAdapter
import jp.dordetia.nps.databinding.FragmentRecordDetailBinding
import jp.dordetia.nps.databinding.ViewGalleryImageOverlayBinding
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.extentions.parseColor
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.util.ContentUtil
import jp.dordetia.nps.util.GpxUtil
import jp.dordetia.nps.util.UnitConvertor
import jp.dordetia.nps.util.Util
import jp.dordetia.nps.view.LineView
import jp.dordetia.nps.viewmodel.RecordDetailViewModel

import kotlin.concurrent.withLock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class RecordDetailFragment : Fragment(), View.OnKeyListener, LineSelectDialogFragment.OnLineChangeListener, GalleryListAdapter.GalleryListListener {
    private val lock = ReentrantLock()
    /**
     * Stays -1 only when the arguments bundle is null; a bundle without the key gives 0 from
     * getInt.
     */
    private var recordId = -1
    private lateinit var binding: FragmentRecordDetailBinding
    private lateinit var viewModel: RecordDetailViewModel
    /**
     * Null until the view model's first emission, so click handlers return early while it is null
     * and later code relies on it with !!.
     */
    var record: Record? = null

    private lateinit var galleryListAdapter: GalleryListAdapter
    /**
     * One list instance is shared by the gallery adapter and the full-screen viewer, so loadImages
     * changes its contents in place instead of replacing it.
     */
    val imageList = arrayListOf<String>()
    var viewer: StfalconImageViewer<String>? = null
    var overlayView: ImageOverlayView? = null

    private var lineSelectDialogFragment: LineSelectDialogFragment? = null

    /**
     * Snapshot of the cover image as loaded. The overlay writes the new choice straight into
     * record, so save needs this copy to see the change.
     */
    private var firstImageUrl: String? = null
    /**
     * Snapshot of the hidden photo list as loaded, compared by save for the same reason as
     * firstImageUrl.
     */
    private var firstIgnoreImageUrls: List<String>? = null

    private var currentLatLng: LatLng? = null

    companion object {
        const val BUNDLE_KEY_RECORD_ID = "BUNDLE_KEY_RECORD_ID"
        const val BUNDLE_KEY_LATLNG = "BUNDLE_KEY_LATLNG"

        /**
         * The id and location travel in the arguments bundle so they are still there when the
         * fragment is recreated, and onActivityCreated reads them back.
         */
        fun newInstance(recordId: Int, currentLatLng: LatLng) =
            RecordDetailFragment().apply {
                arguments = Bundle().apply {
                    putInt(BUNDLE_KEY_RECORD_ID, recordId)
                    putParcelable(BUNDLE_KEY_LATLNG, currentLatLng)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for the share and delete items from onCreateOptionsMenu to appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentRecordDetailBinding.inflate(inflater, container, false)
        val view = binding.root
        // The root must be focusable and focused to receive key events, so a back-key release
        // reaches onKey and triggers save.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.setTitle(R.string.record_detail_title)

        recordId = arguments?.getInt(BUNDLE_KEY_RECORD_ID) ?: -1
        currentLatLng = arguments?.getParcelable(BUNDLE_KEY_LATLNG)

        // レイアウトマネージャを設定（横方向のリスト）
        val layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        binding.recyclerView.layoutManager = layoutManager

        // The adapter gets imageList itself, so notifyDataSetChanged in loadImages is enough to
        // show new contents.
        galleryListAdapter = GalleryListAdapter(activity as Context, imageList, this).apply {
            binding.recyclerView.adapter = this
        }

        binding.resetIgnoreImagesText.setOnClickListener {
            if (record == null) return@setOnClickListener
            // Clearing the hidden list only changes the record in memory. save persists it later,
            // because the list then differs from firstIgnoreImageUrls.
            AlertDialog.Builder(activity)
                .setTitle("表示状態の初期化")
                .setMessage("非表示にした写真を再度表示します。よろしいですか？")
                .setPositiveButton("再表示") { _, _ ->
                    record!!.ignoreImageUrls = listOf()
                    binding.resetIgnoreImagesText.visibility = View.GONE
                    // loadImages already moves its work to a background dispatcher, so this launch
                    // only adds one more hop.
                    GlobalScope.launch {
                        loadImages()
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        binding.lineLayout.setOnClickListener {
            if (record == null) return@setOnClickListener
            // The dialog is seeded with the record's current line settings, and the user's choice
            // comes back through onLineChange.
            lineSelectDialogFragment = LineSelectDialogFragment
                .newInstance(
                    record!!.lineType,
                    record!!.color,
                    record!!.colorAlpha,
                    record!!.unknownColor?.parseColor(),
                    record!!.lineWidth
                )
            lineSelectDialogFragment?.show(childFragmentManager, LineSelectDialogFragment::class.simpleName)
        }

        // Placeholder until the recordPoints observer replaces it with max and average speed.
        binding.speedText.text = "読込中..."
        // The text fields take focus while typing, so they forward keys to onKey too; otherwise
        // back pressed inside a field would skip the save.
        binding.nameEditText.setOnKeyListener(this)
        binding.memoEditText.setOnKeyListener(this)

        // Scoped to this fragment, so the view model survives a rotation.
        viewModel = ViewModelProviders.of(this).get(RecordDetailViewModel::class.java)
        // 観察対象の設定
        viewModel.record.observe(viewLifecycleOwner) { record ->
            this.record = record
            // Taken on every emission, so the change checks in save compare against the last
            // loaded state.
            firstImageUrl = record?.imageUrl
            firstIgnoreImageUrls = this.record?.ignoreImageUrls

            binding.resetIgnoreImagesText.visibility = if (this.record!!.ignoreImageUrls.isNotEmpty()) View.VISIBLE else View.GONE

            binding.periodText.text = "${this.record!!.startAtText(requireContext())} 〜 ${this.record!!.endAtText(requireContext())}"
            binding.lineView.lineType = this.record!!.lineType
            binding.lineView.color = this.record!!.color
            binding.lineView.unknownColor = this.record!!.unknownColor?.parseColor()
            binding.lineView.colorAlpha = this.record!!.colorAlpha
            binding.lineView.lineWidth = this.record!!.lineWidth
            binding.toggleSwitch.isChecked = this.record!!.visible
            binding.nameEditText.setText(this.record!!.name, TextView.BufferType.NORMAL)
            binding.distanceText.text = UnitConvertor.distanceString(this.record!!.distance)
            binding.memoEditText.setText(this.record!!.memo, TextView.BufferType.NORMAL)

            // Order matters: the points are requested only after record is set, because the points
            // observer appends to record!!.recordPoints.
            loadImages()

            viewModel.loadRecordPoints(recordId)
        }
        viewModel.recordPoints.observe(viewLifecycleOwner) { record_points ->
            val maxSpeed = record_points.maxByOrNull { it.speed }?.speed
            val aveSpeed = record_points.map { it.speed }.average()
            binding.speedText.text = "${UnitConvertor.speedString(maxSpeed ?: 0.0F)} / ${UnitConvertor.speedString(aveSpeed.toFloat())}"
            record!!.recordPoints.addAll(record_points)
        }

        viewModel.loadRecord(recordId)
    }

    /**
     * Implemented by the hosting activity, which is told after a successful delete so it can leave
     * this screen.
     */
    interface RecordDetailFragmentListener {
        fun recordDeleted()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The line dialog is rebuilt only while it is attached, so a rotation does not leave it
        // with the old layout.
        if (lineSelectDialogFragment?.isAdded == true) {
            lineSelectDialogFragment?.recreateDialogByScreenRotate()
        }
    }

    /**
     * Queries the photos on a background dispatcher and receives the URLs in a callback that moves
     * to the main thread. There it replaces imageList's contents and refreshes the gallery. If the
     * viewer is open, it closes the viewer when no photo remains, or hands it the new list and
     * refreshes the overlay.
     */
    fun loadImages() {
        CoroutineScope(Dispatchers.Default).launch {
            ContentUtil.images(requireContext(), record!!.createdAt, record!!.ignoreImageUrls) { urls ->
                CoroutineScope(Dispatchers.Main).launch {
                    imageList.clear()
                    imageList.addAll(urls)
                    galleryListAdapter.notifyDataSetChanged()

                    viewer?.let { v ->
                        if (imageList.isEmpty()) {
                            v.close()
                        } else {
                            val current = v.currentPosition()
                            viewer?.updateImages(imageList)
                            // Hiding the last photo moves the position past the end. With 5 photos
                            // and position 4, the list shrinks to 4, so the overlay shows index 3
                            // instead.
                            if (current > imageList.size - 1) {
                                overlayView?.update(imageList[current - 1])
                            } else {
                                overlayView?.update(imageList[current])
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Both icons are wrapped before tinting so the tint applies only to this menu, and they are
     * set white on the toolbar.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_record_detail, menu)

        val shareIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_share)!!
        val wrappedShareIcon = DrawableCompat.wrap(shareIcon)
        DrawableCompat.setTint(wrappedShareIcon, requireContext().getColor(R.color.white))
        val trashCanIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_trash_can)!!
        val wrappedTrashCanIcon = DrawableCompat.wrap(trashCanIcon)
        DrawableCompat.setTint(wrappedTrashCanIcon, requireContext().getColor(R.color.white))
        menu.findItem(R.id.action_share)?.icon = wrappedShareIcon
        menu.findItem(R.id.action_delete)?.icon = wrappedTrashCanIcon
    }

    /**
     * Returns early when the form fields, cover image and hidden list all match the loaded state.
     * Otherwise it copies the form into the record and writes it. runBlocking with join waits for
     * the write, so the data is stored before share or navigation goes on.
     */
    private fun save() {
        if (record!!.name == binding.nameEditText.text.toString()
            && record!!.memo == binding.memoEditText.text.toString()
            && record!!.visible == binding.toggleSwitch.isChecked
            && record!!.imageUrl == firstImageUrl
            && Util.listEquals(record!!.ignoreImageUrls, firstIgnoreImageUrls ?: listOf())) {
            return
        }
        record!!.name = binding.nameEditText.text.toString()
        record!!.memo = binding.memoEditText.text.toString()
        record!!.visible = binding.toggleSwitch.isChecked
        runBlocking {
            GlobalScope.launch {
                MyDatabase.db.recordDao().update(record!!)
            }.join()
        }
    }

    /**
     * Every branch returns the superclass result, so the selection is never marked handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (record == null) {
            return super.onOptionsItemSelected(item)
        }

        if (item.itemId == android.R.id.home) {
            save()
        } else if (item.itemId == R.id.action_share) {
            if (activity == null) {
                return super.onOptionsItemSelected(item)
            }
            // Saving first makes the shared file reflect unsaved edits to the name and memo.
            save()
            GlobalScope.launch {
                val intent = GpxUtil.recordShareIntent(requireActivity(), record!!)
                requireActivity().startActivity(intent)
            }
        } else if (item.itemId == R.id.action_delete) {
            // The record is deleted only after confirmation.
            AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_delete_title)
                .setMessage(R.string.dialog_record_delete_message)
                .setPositiveButton(R.string.delete) { _, _ ->
                    GlobalScope.launch {
                        // The delete runs under the database's shared lock, and the activity
                        // callback goes back to the main thread because it touches UI.
                        MyDatabase.lock.withLock {
                            MyDatabase.db.recordDao().delete(record!!)
                        }
                        if (activity is RecordDetailFragmentListener) {
                            withContext(Dispatchers.Main) {
                                (activity as RecordDetailFragmentListener).recordDeleted()
                            }
                        }
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * 戻るキーが離されたときに保存する。
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Only the key release saves and is consumed. The press and all other keys return
                // false, so typing and default handling still work. Before the record has loaded
                // there is nothing to save.
                if (event?.action == KeyEvent.ACTION_UP) {
                    if (record != null) save()
                    return true
                }
            }
        }
        return false
    }

    // region OnLineChangeListener

    override fun onLineChange(
        lineType: LineType,
        color: MyColor,
        alpha: Int,
        lineWidth: Float,
        generalId: Int?
    ) {
        // Colors are compared by identity, so an equal color held in a different instance still
        // counts as a change and is written.
        if (record!!.lineType == lineType
            && record!!.color === color
            && record!!.colorAlpha == alpha
            && record!!.lineWidth == lineWidth) {
            return
        }
        // The record and the preview line are both updated, and the database write follows at once
        // without waiting for save. save does not compare line fields.
        record!!.lineType = lineType
        record!!.color = color
        record!!.colorAlpha = alpha
        record!!.lineWidth = lineWidth
        binding.lineView.lineType = lineType
        binding.lineView.color = color
        binding.lineView.colorAlpha = alpha
        binding.lineView.lineWidth = lineWidth
        GlobalScope.launch {
            MyDatabase.db.recordDao().update(record!!)
        }
    }

    // endregion OnLineChangeListener

    override fun onClickRow(imageUri: String) {
        // Opens the viewer at the tapped photo's position in the shared list.
        openViewer(imageList.indexOf(imageUri))
    }

    private fun openViewer(startPosition: Int) {
        // Each page loads through Picasso, rotated by the photo's Exif orientation so it shows
        // upright.
        val builder = StfalconImageViewer.Builder(context, imageList) { view, imageUrl ->
            Picasso
                .get()
                .load(imageUrl)
                .rotate(ContentUtil.getExifOrientation(requireContext(), imageUrl).toFloat())
                .into(view)
        }.withStartPosition(startPosition)
            .withImageChangeListener { newPosition ->
                overlayView?.update(imageList[newPosition])
            }

        // A new overlay is created each time the viewer opens, replacing any previous one in the
        // field that loadImages and the page listener update.
        setupOverlayView(startPosition)
        builder.withOverlayView(overlayView)

        viewer = builder.show()
    }

    private fun setupOverlayView(startPosition: Int) {
        overlayView = ImageOverlayView(requireContext())
        overlayView?.update(imageList[startPosition])
    }

    /**
     * An inner class, so its buttons can reach the fragment's record, viewer and binding.
     */
    inner class ImageOverlayView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : ConstraintLayout(context, attrs, defStyleAttr) {
        private val overlayBinding: ViewGalleryImageOverlayBinding

        init {
            View.inflate(context, R.layout.view_gallery_image_overlay, this)
            // inflate attaches the layout to this view, so child 0 is the inflated root that the
            // binding wraps.
            overlayBinding = ViewGalleryImageOverlayBinding.bind(getChildAt(0))
            setBackgroundColor(Color.TRANSPARENT)
        }

        /**
         * Rebinds all three buttons to the given photo. It runs on viewer open, on every page
         * change and after a reload, so each button acts on the photo shown.
         */
        fun update(imageUri: String) {
            val fragment = this@RecordDetailFragment

            overlayBinding.overlaySelectTextButton.setOnClickListener {
                // Sets the cover image in memory only; save persists it because it now differs
                // from firstImageUrl.
                fragment.record!!.imageUrl = imageUri
                fragment.viewer?.close()
            }

            overlayBinding.overlayDisableTextButton.setOnClickListener {
                // Adds the photo to a copy of the hidden list, shows the reset link and reloads
                // the gallery. The reload drops the photo and updates the open viewer and overlay.
                if (!fragment.record!!.ignoreImageUrls.contains(imageUri)) {
                    val list = arrayListOf<String>()
                    list.addAll(fragment.record!!.ignoreImageUrls)
                    list.add(imageUri)
                    fragment.record!!.ignoreImageUrls = list.distinct()
                    fragment.binding.resetIgnoreImagesText.visibility = View.VISIBLE
                    fragment.loadImages()
                }
            }

            overlayBinding.overlayCancelButton.setOnClickListener {
                fragment.viewer?.close()
            }
        }
    }
}
