/*
 * Shows the stored records as a sortable, searchable list and lets the user select several of them
 * to share, show or hide, or delete. onActivityCreated wires the views, builds the adapter over
 * _listDataset and observes _viewModel.records. Every sort tap, search edit and bulk action calls
 * loadRecords with orderByStr() and _searchText. The observer then rebuilds _listDataset with
 * header rows, notifies the adapter and calls setBottomView to rebind the action bar. Sort choice
 * persists through PreferenceHelper, and selection mode is switched by the two menu items.
 */
package jp.dordetia.nps.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.R
import jp.dordetia.nps.adapter.RecordListAdapter
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.util.DrawableUtil
import jp.dordetia.nps.util.GpxUtil
import jp.dordetia.nps.viewmodel.RecordViewModel
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements RecordListListener so that row taps and selection changes in the adapter come back
 * here, either to refresh the bottom bar or to be forwarded to the host activity.
 */
class RecordFragment : Fragment(), RecordListAdapter.RecordListListener {

    companion object {
        const val BUNDLE_KEY_LATLNG = "BUNDLE_KEY_LATLNG"

        /**
         * The LatLng stored in the arguments is read back and force-unwrapped in
         * onActivityCreated, so the fragment must be created through this method.
         */
        fun newInstance(currentLatLng: LatLng): RecordFragment {
            val fragment = RecordFragment()
            val args = Bundle()
            args.putParcelable(BUNDLE_KEY_LATLNG, currentLatLng)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Implemented by the host activity; each call site checks `activity is RecordFragmentListener`
     * and does nothing when it is not.
     */
    interface RecordFragmentListener {
        fun onClickNew()
        fun onClickRecordLocationButton(record: Record)
        fun onClickRow(record: Record)
    }

    private var _selectMenu: MenuItem? = null
    private var _cancelMenu: MenuItem? = null
    /**
     * Passed to the adapter when it is created and flipped only by the select and cancel menu
     * items.
     */
    private var _selectMode = false
    private var _currentLatLng: LatLng? = null
    /**
     * Null or empty means no filter; it also decides whether an empty result shows the not-found
     * layout.
     */
    var _searchText: String? = null
    /**
     * The visibility value the next press of the disable button writes to the selected records;
     * true shows the visibility_on icon and makes them visible.
     */
    var _allVisibleMode = true

    lateinit var _viewModel: RecordViewModel
    /**
     * Raw records from the last load, without header rows; selected records for share, visibility
     * and delete are filtered from here.
     */
    var _recordList: ArrayList<Record> = ArrayList()

    /**
     * Same instance is handed to the adapter, so it is cleared and refilled in place rather than
     * reassigned.
     */
    private var _listDataset: ArrayList<RecordListAdapter.RecyclerState> = ArrayList()
    lateinit var _recordListAdapter: RecordListAdapter
    /**
     * 1 sorts by name, 2 by start time, 3 by line type; any other value gives no ordering in
     * orderByStr.
     */
    private var _sortType: Int = PreferenceHelper.recordSortType
    var _sortDesc: Boolean = PreferenceHelper.recordSortDesc

    // Fragmentが生成された時
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu would not be invoked and the select and cancel
        // items would never exist.
        setHasOptionsMenu(true)
    }

    // Viewが生成された時に呼ばれる
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_record, container, false)
    }

    // Activityの生成が完了した時に呼ばれる（Viewの操作はここから）
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.setTitle(R.string.record_title)

        _currentLatLng = arguments?.getParcelable(BUNDLE_KEY_LATLNG)

        requireView().findViewById<TextView>(R.id.createTextButton).apply {
            setOnClickListener {
                // A non-null recordingId blocks creating a new record and shows a dialog instead
                // of notifying the activity.
                if (PreferenceHelper.recordingId != null) {
                    AlertDialog.Builder(activity)
                        .setTitle("記録中")
                        .setMessage("現在記録中です")
                        .setNegativeButton(R.string.close, null)
                        .show()
                    return@setOnClickListener
                }

                val listener = activity
                if (listener is RecordFragmentListener) {
                    listener.onClickNew()
                }
            }
        }

        val dividerItemDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)

        val layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        // Fails with a NullPointerException if the arguments hold no LatLng, as when the fragment
        // is not built by newInstance.
        _recordListAdapter = RecordListAdapter(requireActivity(), _listDataset, _currentLatLng!!, _selectMode, this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = _recordListAdapter

        setSortButtonText()

        // Tapping the active sort button flips its direction; tapping another one switches to it
        // and starts descending. Example: start time descending, tap name gives name descending,
        // tap name again gives name ascending. The choice is saved to preferences and the list is
        // reloaded.
        requireView().findViewById<Button>(R.id.sortNameButton).apply {
            setOnClickListener {
                if (_sortType == 1) {
                    _sortDesc = !_sortDesc
                }
                else {
                    _sortType = 1
                    _sortDesc = true
                }
                PreferenceHelper.recordSortType = _sortType
                PreferenceHelper.recordSortDesc = _sortDesc
                _viewModel.loadRecords(orderByStr(), _searchText, _recordList)
                setSortButtonText()
            }
        }

        // Same toggle rule as the name button, for sort type 2.
        requireView().findViewById<Button>(R.id.sortDepartureAtButton).apply {
            setOnClickListener {
                if (_sortType == 2) {
                    _sortDesc = !_sortDesc
                }
                else {
                    _sortType = 2
                    _sortDesc = true
                }
                PreferenceHelper.recordSortType = _sortType
                PreferenceHelper.recordSortDesc = _sortDesc
                _viewModel.loadRecords(orderByStr(), _searchText, _recordList)
                setSortButtonText()
            }
        }

        // Same toggle rule, for sort type 3, which the observer also groups by line type.
        requireView().findViewById<Button>(R.id.sortLineButton).apply {
            setOnClickListener {
                if (_sortType == 3) {
                    _sortDesc = !_sortDesc
                }
                else {
                    _sortType = 3
                    _sortDesc = true
                }
                PreferenceHelper.recordSortType = _sortType
                PreferenceHelper.recordSortDesc = _sortDesc
                _viewModel.loadRecords(orderByStr(), _searchText, _recordList)
                setSortButtonText()
            }
        }

        // Reloads on every text change; after the field is cleared _searchText is an empty string,
        // not null, which the observer treats the same as no search.
        requireView().findViewById<EditText>(R.id.searchEditText).addTextChangedListener (object: TextWatcher {
            // テキスト変更後に呼ばれる
            override fun afterTextChanged(s: Editable?) {
                // EditText に変更があった際の操作
                _searchText = s.toString()
                _viewModel.loadRecords(orderByStr(), _searchText, _recordList)
            }

            // テキスト変更前に呼ばれる
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // テキストに変更があると呼ばれる
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Bottom bar is visible only in selection mode; setBottomView then sets its icons and
        // listeners for the current selection.
        requireView().findViewById<LinearLayout>(R.id.bottomView).visibility = if (_selectMode) View.VISIBLE else View.GONE
        setBottomView()

        // The view model is assigned after the click listeners that use it are registered; those
        // listeners only run on later user input.
        _viewModel = ViewModelProviders.of(this).get(RecordViewModel::class.java)
        _viewModel.records.observe(viewLifecycleOwner) { records: List<Record> ->
            if (_searchText.isNullOrEmpty()) {
                requireView().findViewById<RelativeLayout>(R.id.notFoundLayout).visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
                requireView().findViewById<CoordinatorLayout>(R.id.mainLayout).visibility = if (records.isNotEmpty()) View.VISIBLE else View.GONE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.notFoundLayout).visibility = View.GONE
                requireView().findViewById<CoordinatorLayout>(R.id.mainLayout).visibility = View.VISIBLE
            }

            toggleMenuVisible(records.isNotEmpty())

            // Both lists are refilled from scratch on every emission; the adapter sees the change
            // only through notifyDataSetChanged below.
            _recordList.clear()
            _listDataset.clear()

            // Groups by line type in LineType order, negating the sort key when descending so that
            // values 1, 2, 3 come out as 3, 2, 1. Each non-empty group gets a header of the line
            // type followed by its count, such as a type with three records giving "(3)" after its
            // name, and empty groups get no header.
            if (_sortType == 3) {
                val tmpList = mutableListOf<RecordListAdapter.RecyclerState>()
                for (lineType in LineType.lineTypes().sortedBy { it.value * (if (_sortDesc) -1 else 1) }) {
                    val lineTypeRecordList = records.filter { it.lineType == lineType }.map { RecordListAdapter.RecyclerState(it) }
                    if (lineTypeRecordList.isNotEmpty()) {
                        val headerTitle = "$lineType(${lineTypeRecordList.size})"
                        tmpList.add(RecordListAdapter.RecyclerState(headerTitle))
                        tmpList.addAll(lineTypeRecordList)
                    }
                }
                _listDataset.addAll(tmpList)
            }
            else {
                // Other sorts keep the loaded order and put one header with the total count above
                // all rows.
                val dataset = records.map { RecordListAdapter.RecyclerState(it) }
                val headerTitle = getString(R.string.list_section_total_count_format, dataset.size)
                val tmpList = listOf(RecordListAdapter.RecyclerState(headerTitle)) + dataset
                _listDataset.addAll(tmpList)
            }

            // _recordList has no header rows, so positions in it differ from _listDataset by the
            // number of headers before each row.
            _recordList.addAll(records)

            _recordListAdapter.notifyDataSetChanged()

            // Selection count and total may have changed, so the all-select, share, visibility and
            // delete buttons are rebound.
            setBottomView()
        }

        // Initial load with the sort restored from preferences and no search text.
        _viewModel.loadRecords(orderByStr(), _searchText, _recordList)
    }

    /**
     * Returns the column and direction text passed to loadRecords; type 3 orders by lineType and
     * then color, so rows within each line-type group stay ordered by color.
     */
    internal fun orderByStr(): String? {
        return when(_sortType) {
            1 -> { if (_sortDesc) "name desc" else "name asc" }
            2 -> { if (_sortDesc) "startAt desc" else "startAt asc" }
            3 -> { if (_sortDesc) "lineType desc, color desc" else "lineType asc, color asc" }
            else -> { null }
        }
    }

    /**
     * Does nothing until the menu is created; with records it shows exactly one of select or
     * cancel according to _selectMode, and with no records it hides both.
     */
    private fun toggleMenuVisible(enable: Boolean) {
        if (_selectMenu != null && _cancelMenu != null) {
            if (enable) {
                _selectMenu!!.isVisible = !_selectMode
                _cancelMenu!!.isVisible = _selectMode
            } else {
                _selectMenu!!.isVisible = false
                _cancelMenu!!.isVisible = false
            }
        }
    }

    /**
     * The menu may be created after the first records arrive, so visibility is set here from the
     * records already held.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_record, menu)

        val selectMenu = menu.findItem(R.id.action_select)
        val cancelMenu = menu.findItem(R.id.action_cancel)
        _selectMenu = selectMenu
        _cancelMenu = cancelMenu
        toggleMenuVisible(_recordList.isNotEmpty())
        selectMenu.apply {
            // Enters selection mode: swaps the menu items, tells the adapter and shows the bottom
            // bar.
            setOnMenuItemClickListener {
                _selectMode = true
                selectMenu.isVisible = !_selectMode
                cancelMenu.isVisible = _selectMode
                _recordListAdapter.updateSelectMode(_selectMode)
                requireView().findViewById<LinearLayout>(R.id.bottomView).visibility = if (_selectMode) View.VISIBLE else View.GONE
                true
            }
        }
        cancelMenu.apply {
            // Leaves selection mode by the same steps in reverse.
            setOnMenuItemClickListener {
                _selectMode = false
                selectMenu.isVisible = !_selectMode
                cancelMenu.isVisible = _selectMode
                _recordListAdapter.updateSelectMode(_selectMode)
                requireView().findViewById<LinearLayout>(R.id.bottomView).visibility = if (_selectMode) View.VISIBLE else View.GONE
                true
            }
        }
    }

    /**
     * Only the active sort button gets a space and an up or down label appended; the other two
     * show their plain names.
     */
    private fun setSortButtonText() {
        requireView().findViewById<Button>(R.id.sortNameButton).text =
            getString(R.string.record_sort_name) + if (_sortType != 1) "" else ( " " + getString(if (_sortDesc) R.string.sort_down else R.string.sort_up) )
        requireView().findViewById<Button>(R.id.sortDepartureAtButton).text =
            getString(R.string.record_sort_start_at) + if (_sortType != 2) "" else ( " " + getString(if (_sortDesc) R.string.sort_down else R.string.sort_up) )
        requireView().findViewById<Button>(R.id.sortLineButton).text =
            getString(R.string.record_sort_line) + if (_sortType != 3) "" else ( " " + getString(if (_sortDesc) R.string.sort_down else R.string.sort_up) )
    }

    /**
     * Rebinds every bottom-bar icon and click listener from the current selection, so it is called
     * after any change in selection or data.
     */
    internal fun setBottomView() {
        val selectedCount = _recordListAdapter.selectedCount()
        // When any selected record is hidden the next visibility press shows the records,
        // otherwise it hides them.
        _allVisibleMode = _recordListAdapter.hasInvisible()
        // When every record is selected the button clears the selection, otherwise it selects all;
        // either way it calls this method again to swap its own icon and action.
        if (selectedCount == _recordList.size) {
            requireView().findViewById<ImageButton>(R.id.allSelectButton).apply {
                setImageDrawable( DrawableUtil.createDrawable(requireContext(), R.drawable.ic_menu_allcheck_clear, R.color.enable_item) )
            }
            requireView().findViewById<ImageButton>(R.id.allSelectButton).apply {
                setOnClickListener {
                    _recordListAdapter.updateAllSelect(false)
                    setBottomView()
                }
            }
        }
        else {
            requireView().findViewById<ImageButton>(R.id.allSelectButton).apply {
                setImageDrawable( DrawableUtil.createDrawable(requireContext(), R.drawable.ic_menu_allcheck, R.color.enable_item) )
            }
            requireView().findViewById<ImageButton>(R.id.allSelectButton).apply {
                setOnClickListener {
                    _recordListAdapter.updateAllSelect(true)
                    setBottomView()
                }
            }
        }

        if (selectedCount > 0) {
            requireView().findViewById<ImageButton>(R.id.shareButton).apply {
                isEnabled = true
                setImageDrawable( DrawableUtil.createDrawable(requireContext(), R.drawable.ic_share, R.color.enable_item) )
            }
            requireView().findViewById<ImageButton>(R.id.shareButton).apply {
                setOnClickListener {
                    // Uses the selected flag on each Record; the share intent is built by GpxUtil
                    // inside a coroutine and then started from the activity.
                    val pois = _recordList.filter { it.selected }
                    if (pois.isNotEmpty()) {
                        val shareActivity = requireActivity()
                        GlobalScope.launch {
                            val intent = GpxUtil.recordShareIntent(shareActivity, pois)
                            activity?.startActivity(intent)
                        }
                    }
                }
            }

            requireView().findViewById<ImageButton>(R.id.disableButton).apply {
                isEnabled = true
                setImageDrawable( DrawableUtil.createDrawable(requireContext(),
                    if (_allVisibleMode) R.drawable.ic_menu_visibility_on else R.drawable.ic_menu_visibility_off, R.color.enable_item) )
            }
            requireView().findViewById<ImageButton>(R.id.disableButton).apply {
                setOnClickListener {
                    val pois = _recordList.filter { it.selected }
                    GlobalScope.launch {
                        // 各Recordの表示状態を変更し、idの配列でDBを更新
                        val targetVisible = _allVisibleMode
                        pois.forEach { it.visible = _allVisibleMode }
                        MyDatabase.db.recordDao().updateVisible(targetVisible, pois.map { it.id!! })
                        // UI操作はMainスレッドで
                        withContext(Dispatchers.Main) {
                            // The view may be gone by the time the database write ends, so UI work
                            // is skipped in that case.
                            if (view == null) return@withContext
                            // After the write the mode is flipped, so a second press reverses the
                            // first; the list is reloaded, the selection cleared and the bar
                            // rebound.
                            _allVisibleMode = !_allVisibleMode
                            requireView().findViewById<ImageButton>(R.id.disableButton).setImageDrawable(
                                DrawableUtil.createDrawable(requireContext(),
                                    if (_allVisibleMode) R.drawable.ic_menu_visibility_on else R.drawable.ic_menu_visibility_off, R.color.enable_item)
                            )
                            _viewModel.loadRecords(orderByStr(), _searchText, _recordList)
                            _recordListAdapter.updateAllSelect(false)
                            setBottomView()
                        }
                    }
                }
            }

            requireView().findViewById<ImageButton>(R.id.deleteButton).apply {
                isEnabled = true
                setImageDrawable( DrawableUtil.createDrawable(requireContext(), R.drawable.ic_trash_can, R.color.enable_item) )
            }
            requireView().findViewById<ImageButton>(R.id.deleteButton).apply {
                setOnClickListener {
                    val pois = _recordList.filter { it.selected }
                    // The dialog message includes the count of selected records.
                    val message = getString(R.string.dialog_selected_record_delete_message, pois.size)
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.dialog_delete_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.delete) { _, _ ->
                            CoroutineScope(Dispatchers.Main).launch {
                                val loading = LoadingDialogFragment()
                                loading.show(childFragmentManager, LoadingDialogFragment::class.simpleName)
                                withContext(Dispatchers.IO) {
                                    MyDatabase.lock.withLock {
                                        MyDatabase.db.recordDao().delete(pois)
                                    }
                                }
                                loading.dismiss()

                                _viewModel.loadRecords(orderByStr(), _searchText, _recordList)
                            }
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            }
        }
        else {
            // With nothing selected the three actions are disabled and their listeners replaced
            // with empty ones, so listeners bound during an earlier selection cannot fire.
            requireView().findViewById<ImageButton>(R.id.shareButton).apply {
                isEnabled = false
                setImageDrawable( DrawableUtil.createDrawable(requireContext(), R.drawable.ic_share, R.color.disable_item) )
            }
            requireView().findViewById<ImageButton>(R.id.shareButton).apply {
                setOnClickListener {

                }
            }
            requireView().findViewById<ImageButton>(R.id.disableButton).apply {
                isEnabled = false
                setImageDrawable( DrawableUtil.createDrawable(requireContext(), R.drawable.ic_menu_visibility_on, R.color.disable_item) )
            }
            requireView().findViewById<ImageButton>(R.id.disableButton).apply {
                setOnClickListener {

                }
            }
            requireView().findViewById<ImageButton>(R.id.deleteButton).apply {
                isEnabled = false
                setImageDrawable( DrawableUtil.createDrawable(requireContext(), R.drawable.ic_trash_can, R.color.disable_item) )
            }
            requireView().findViewById<ImageButton>(R.id.deleteButton).apply {
                setOnClickListener {

                }
            }
        }
    }

    /**
     * Forwards to the host activity only if it implements RecordFragmentListener.
     */
    override fun onClickRecordLocationButton(record: Record) {
        val listener = activity
        if (listener is RecordFragmentListener) {
            listener.onClickRecordLocationButton(record)
        }
    }

    /**
     * Same forwarding rule for a row tap.
     */
    override fun onClickRow(record: Record) {
        val listener = activity
        if (listener is RecordFragmentListener) {
            listener.onClickRow(record)
        }
    }

    override fun onChangeSelected() {
        setBottomView()
    }

    /**
     * Every selected record is visible, so the next press of the visibility button hides them.
     */
    override fun onSelectedAllVisible() {
        _allVisibleMode = false
        setBottomView()
    }

    /**
     * Every selected record is hidden, so the next press shows them.
     */
    override fun onSelectedAllInvisible() {
        _allVisibleMode = true
        setBottomView()
    }
}
