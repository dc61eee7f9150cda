/*
 * Shows saved spots as a list that can be sorted, searched and bulk-edited. The list opens with a
 * header row that shows the total count. onActivityCreated wires up the adapter and controls, then
 * observes the view model's spots. Every sort or search change calls loadSpots, and the observer
 * rebuilds both _mySpotList and the adapter's dataset from the result. In select mode a bottom bar
 * offers share, show/hide and delete. setBottomView rebuilds that bar from the adapter's selection
 * after each change. New-spot, location and row clicks are forwarded to the host activity through
 * MyPointFragmentListener.
 */
package jp.dordetia.nps.fragment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.mapbox.mapboxsdk.geometry.LatLng

import jp.dordetia.nps.R
import jp.dordetia.nps.adapter.MySpotListAdapter
import jp.dordetia.nps.adapter.MySpotListAdapter.RecyclerState
import jp.dordetia.nps.databinding.FragmentMySpotBinding
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.DrawableUtil
import jp.dordetia.nps.util.GpxUtil
import jp.dordetia.nps.viewmodel.MyPointViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MySpotFragment : Fragment(), MySpotListAdapter.MySpotListListener {
    companion object {
        const val BUNDLE_KEY_LATLNG = "BUNDLE_KEY_LATLNG"

        /**
         * The only shown way to supply the location argument. onActivityCreated force-unwraps it,
         * so a fragment built without this factory throws there.
         */
        fun newInstance(currentLatLng: LatLng): MySpotFragment {
            val fragment = MySpotFragment()
            val args = Bundle()
            args.putParcelable(BUNDLE_KEY_LATLNG, currentLatLng)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Implemented by the host activity. Every call site uses a safe cast, so a host that does not
     * implement it simply ignores these clicks.
     */
    interface MyPointFragmentListener {
        fun onClickNew()
        fun onClickSpotLocationButton(mySpot: MySpot)
        fun onClickRow(mySpot: MySpot)
    }

    private lateinit var binding: FragmentMySpotBinding
    /**
     * Assigned in onActivityCreated after the sort and search listeners are attached. Those
     * listeners only run on user input, which comes after the assignment.
     */
    internal lateinit var _viewModel: MyPointViewModel
    /**
     * Holds the spots themselves, without the header row. The selection filters and the
     * all-selected count check read this list, so it must stay in step with _listDataset.
     */
    internal val _mySpotList = arrayListOf<MySpot>()
    /**
     * The same list instance is handed to the adapter at construction. It is cleared and refilled
     * in place, never reassigned.
     */
    private var _listDataset = arrayListOf<RecyclerState>()
    private var _currentLatLng: LatLng? = null
    /**
     * Starts false, so the bottom action bar is hidden until the select menu item is tapped.
     */
    private var _selectMode = false
    internal lateinit var _mySpotListAdapter: MySpotListAdapter
    private var _selectMenu: MenuItem? = null
    private var _cancelMenu: MenuItem? = null
    /**
     * Loaded from preferences and written back on every sort click, so the chosen order carries
     * over to the next visit.
     */
    internal var _sortType = PreferenceHelper.mySpotSortType /* 1.name 2.icon 3.createdAt */
    internal var _sortDesc = PreferenceHelper.mySpotSortDesc
    internal var _searchText: String? = null
    /**
     * True means the show/hide button will make the selected spots visible. setBottomView
     * recomputes it from the adapter's hasInvisible().
     */
    internal var _allVisibleMode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the select/cancel items never
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentMySpotBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.setTitle(R.string.mypoint_title)

        _currentLatLng = arguments?.getParcelable(BUNDLE_KEY_LATLNG)

        binding.createTextButton.setOnClickListener {
            (activity as? MyPointFragmentListener)?.onClickNew()
        }

        val dividerItemDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)

        binding.recyclerView.addItemDecoration(dividerItemDecoration)

        val layoutManager = LinearLayoutManager(activity)
        binding.recyclerView.setLayoutManager(layoutManager)

        // Requires the location argument from newInstance; a null value throws here.
        _mySpotListAdapter = MySpotListAdapter(activity as Context, _listDataset, _currentLatLng!!, _selectMode, this)

        binding.recyclerView.setAdapter(_mySpotListAdapter)

        setSortButtonText()

        // Tapping the active sort column flips the direction. Tapping another column switches to
        // it, descending. Example: name descending, tap name, and it becomes name ascending; then
        // tap icon, and it becomes icon descending.
        binding.sortNameButton.setOnClickListener {
            if (_sortType == 1) {
                _sortDesc = !_sortDesc
            }
            else {
                _sortType = 1
                _sortDesc = true
            }
            PreferenceHelper.mySpotSortType = _sortType
            PreferenceHelper.mySpotSortDesc = _sortDesc
            _viewModel.loadSpots(_sortType, _sortDesc, _searchText, _mySpotList)

            setSortButtonText()
        }

        binding.sortIconButton.setOnClickListener {
            if (_sortType == 2) {
                _sortDesc = !_sortDesc
            }
            else {
                _sortType = 2
                _sortDesc = true
            }
            PreferenceHelper.mySpotSortType = _sortType
            PreferenceHelper.mySpotSortDesc = _sortDesc
            _viewModel.loadSpots(_sortType, _sortDesc, _searchText, _mySpotList)

            setSortButtonText()
        }

        binding.sortCreatedAtButton.setOnClickListener {
            if (_sortType == 3) {
                _sortDesc = !_sortDesc
            }
            else {
                _sortType = 3
                _sortDesc = true
            }
            PreferenceHelper.mySpotSortType = _sortType
            PreferenceHelper.mySpotSortDesc = _sortDesc
            _viewModel.loadSpots(_sortType, _sortDesc, _searchText, _mySpotList)

            setSortButtonText()
        }

        binding.searchEditText.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                // Every edit triggers a full reload, so the list follows the text keystroke by
                // keystroke.
                _searchText = s.toString()
                _viewModel.loadSpots(_sortType, _sortDesc, _searchText, _mySpotList)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        binding.bottomView.visibility = if (_selectMode) View.VISIBLE else View.GONE

        // Scoped to this fragment, so the model and its spots live as long as the fragment.
        _viewModel = ViewModelProviders.of(this).get(MyPointViewModel::class.java)

        // Runs on each result from loadSpots. Observing with the view lifecycle stops updates once
        // the view is destroyed.
        _viewModel.spots.observe(viewLifecycleOwner) {
            // While a search is active, the not-found layout stays hidden. An empty result then
            // only empties the list instead of replacing the whole screen.
            if (!_searchText.isNullOrEmpty()) {
                binding.notFoundLayout.visibility = View.GONE
                binding.mainLayout.visibility = View.VISIBLE
            }
            else {
                binding.notFoundLayout.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
                binding.mainLayout.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
            }

            // The select/cancel items are hidden when there is nothing to select.
            toggleMenuVisible(!it.isEmpty())

            _mySpotList.clear()

            _listDataset.clear()

            val items = it.map { i -> RecyclerState(i) }

            val header = getString(R.string.list_section_total_count_format, it.size)

            // The total-count header row goes in front of the spot rows
            val sections = arrayListOf(RecyclerState(header))

            sections.addAll(items)

            // The raw spots and the header-plus-rows dataset are refilled together. With 3 spots,
            // _mySpotList has 3 entries and _listDataset has 4.
            _mySpotList.addAll(ArrayList(it))

            _listDataset.addAll(ArrayList(sections))

            _mySpotListAdapter.notifyDataSetChanged()

            // Re-run because the selection count and the list size may both have changed.
            setBottomView()
        }

        // Initial load using the persisted sort and no search text.
        _viewModel.loadSpots(_sortType, _sortDesc, _searchText, _mySpotList)
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored both items. onCreateOptionsMenu calls it
     * again, so whichever of menu creation or data arrival happens last sets the right state.
     */
    private fun toggleMenuVisible(visible: Boolean) {
        _selectMenu?.let { selectMenu ->
            _cancelMenu?.let { cancelMenu ->
                if (visible) {
                    selectMenu.isVisible = !_selectMode
                    cancelMenu.isVisible = _selectMode
                }
                else {
                    selectMenu.isVisible = false
                    cancelMenu.isVisible = false
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_mypoint, menu)

        val menuItem = menu.findItem(R.id.action_select)
        val cancelItem = menu.findItem(R.id.action_cancel)

        _selectMenu = menuItem
        _cancelMenu = cancelItem

        // The spots may already be loaded when the menu is created, so visibility is applied here
        // from the current list.
        toggleMenuVisible(_mySpotList.isNotEmpty())

        // Entering select mode swaps which menu item is visible, switches the adapter's rows to
        // selection and shows the bottom bar. The cancel item below undoes all three.
        menuItem.setOnMenuItemClickListener {
            _selectMode = true

            menuItem.isVisible = !_selectMode
            cancelItem.isVisible = _selectMode

            _mySpotListAdapter.updateSelectMode(_selectMode)

            binding.bottomView.visibility = if (_selectMode) View.VISIBLE else View.GONE

            true
        }

        cancelItem.setOnMenuItemClickListener {
            _selectMode = false

            menuItem.isVisible = !_selectMode
            cancelItem.isVisible = _selectMode

            _mySpotListAdapter.updateSelectMode(_selectMode)

            binding.bottomView.visibility = if (_selectMode) View.VISIBLE else View.GONE

            true
        }
    }

    private fun setSortButtonText() {
        // Only the active sort button gets a space and a direction arrow; the other two show their
        // bare labels.
        binding.sortNameButton.text = getString(R.string.mypoint_sort_name) +
                if (_sortType != 1) "" else " " + if (_sortDesc) getString(R.string.sort_down) else getString(
                    R.string.sort_up
                )
        binding.sortIconButton.text = getString(R.string.mypoint_sort_icon) +
                if (_sortType != 2) "" else " " + if (_sortDesc) getString(R.string.sort_down) else getString(
                    R.string.sort_up
                )
        binding.sortCreatedAtButton.text = getString(R.string.mypoint_sort_created_at) +
                if (_sortType != 3) "" else " " + if (!_sortDesc) getString(R.string.sort_up) else getString(
                    R.string.sort_down
                )
    }

    override fun onClickSpotLocationButton(mySpot: MySpot) {
        (activity as? MyPointFragmentListener)?.onClickSpotLocationButton(mySpot)
    }

    override fun onClickRow(mySpot: MySpot) {
        (activity as? MyPointFragmentListener)?.onClickRow(mySpot)
    }

    override fun onChangeSelected() {
        setBottomView()
    }

    /**
     * Rebuilds the bottom bar from the adapter's current selection. Button listeners are
     * reassigned on each call, so every listener matches the icon shown at that moment.
     */
    fun setBottomView() {
        val selectedCount = _mySpotListAdapter.selectedCount()

        _allVisibleMode = _mySpotListAdapter.hasInvisible()

        // When every spot is selected, the button offers to clear them all; otherwise it offers to
        // select all. With 5 spots: 5 selected shows clear, 4 selected shows select-all. An empty
        // list compares 0 with 0 and shows clear.
        if (selectedCount == _mySpotList.size) {
            binding.allSelectButton.setImageDrawable(
                DrawableUtil.createDrawable(
                    requireContext(),
                    R.drawable.ic_menu_allcheck_clear, R.color.enable_item
                )
            )
            binding.allSelectButton.setOnClickListener {
                _mySpotListAdapter.updateAllSelect(false)
                setBottomView()
            }
        }
        else {
            binding.allSelectButton.setImageDrawable(
                DrawableUtil.createDrawable(
                    requireContext(),
                    R.drawable.ic_menu_allcheck, R.color.enable_item
                )
            )
            binding.allSelectButton.setOnClickListener {
                _mySpotListAdapter.updateAllSelect(true)
                setBottomView()
            }
        }

        if (selectedCount > 0) {
            binding.shareButton.isEnabled = true
            binding.shareButton.setImageDrawable(
                DrawableUtil.createDrawable(
                    requireContext(),
                    R.drawable.ic_share, R.color.enable_item
                )
            )
            binding.shareButton.setOnClickListener {
                // Selection is read from each spot's selected flag, not from the adapter.
                val selectedList = _mySpotList.filter { it.selected }
                if (selectedList.isNotEmpty()) {
                    val intent = GpxUtil.myPointShareIntent(requireActivity(), selectedList)
                    requireActivity().startActivity(intent)
                }
            }

            binding.disableButton.isEnabled = true
            binding.disableButton.setImageDrawable(
                DrawableUtil.createDrawable(
                    requireContext(),
                    if (_allVisibleMode) R.drawable.ic_menu_visibility_on else R.drawable.ic_menu_visibility_off, R.color.enable_item
                )
            )
            binding.disableButton.setOnClickListener {
                // Runs on the main thread and switches to IO only for the database write.
                CoroutineScope(Dispatchers.Main).launch {
                    val dialog = LoadingDialogFragment()
                    dialog.show(this@MySpotFragment.childFragmentManager, LoadingDialogFragment::class.simpleName)
                    val selectedList = _mySpotList.filter { it.selected }
                    // The in-memory spots are updated before the write, so they already hold the
                    // new visibility when it finishes.
                    selectedList.forEach { it.visible = _allVisibleMode }
                    // Captured before the suspend so the write uses the mode that was in force
                    // when the button was tapped.
                    val visibleMode = _allVisibleMode
                    withContext(Dispatchers.IO) {
                        EntityCache.updateMySpotVisibility(visibleMode, selectedList)
                    }
                    // The view can be destroyed while the write runs. Touching binding or
                    // requireContext after that point is not done.
                    if (view == null) return@launch
                    _allVisibleMode = !_allVisibleMode
                    binding.disableButton.setImageDrawable(
                        DrawableUtil.createDrawable(
                            requireContext(),
                            if (_allVisibleMode) R.drawable.ic_menu_visibility_on else R.drawable.ic_menu_visibility_off, R.color.enable_item
                        )
                    )
                    _viewModel.loadSpots(_sortType, _sortDesc, _searchText, _mySpotList)
                    // Afterwards the selection is cleared and the bar is rebuilt, which disables
                    // the action buttons.
                    _mySpotListAdapter.updateAllSelect(false)
                    setBottomView()
                    dialog.dismiss()
                }
            }

            binding.deleteButton.isEnabled = true
            binding.deleteButton.setImageDrawable(
                DrawableUtil.createDrawable(
                    requireContext(),
                    R.drawable.ic_trash_can, R.color.enable_item
                )
            )
            binding.deleteButton.setOnClickListener {
                // The selection is captured when delete is tapped. Its size fills the confirmation
                // message, and exactly these spots are deleted once the dialog is confirmed.
                val selectedList = _mySpotList.filter { it.selected }
                AlertDialog.Builder(activity)
                    .setTitle(R.string.dialog_delete_title)
                    .setMessage(getString(R.string.dialog_selected_mypoint_delete_message, selectedList.size))
                    .setPositiveButton(R.string.delete) { _, _ ->
                        CoroutineScope(Dispatchers.Main).launch {
                            val dialog = LoadingDialogFragment()
                            dialog.show(this@MySpotFragment.childFragmentManager, LoadingDialogFragment::class.simpleName)
                            withContext(Dispatchers.IO) {
                                EntityCache.deleteMySpot(selectedList)
                            }
                            dialog.dismiss()
                            // The observer then rebuilds the list without the deleted spots.
                            _viewModel.loadSpots(_sortType, _sortDesc, _searchText, _mySpotList)
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }

        }
        else {
            binding.shareButton.isEnabled = false
            binding.shareButton.setImageDrawable(
                DrawableUtil.createDrawable(
                    requireContext(),
                    R.drawable.ic_share, R.color.disable_item
                )
            )
            // Empty listeners replace the ones set while something was selected, so disabled
            // buttons cannot run stale actions.
            binding.shareButton.setOnClickListener { }

            binding.disableButton.isEnabled = false
            // While nothing is selected, the disabled show/hide button always shows the
            // visibility-on icon, whatever the value of _allVisibleMode.
            binding.disableButton.setImageDrawable(
                DrawableUtil.createDrawable(
                    requireContext(),
                    R.drawable.ic_menu_visibility_on, R.color.disable_item
                )
            )
            binding.disableButton.setOnClickListener { }

            binding.deleteButton.isEnabled = false
            binding.deleteButton.setImageDrawable(
                DrawableUtil.createDrawable(
                    requireContext(),
                    R.drawable.ic_trash_can, R.color.disable_item
                )
            )
            binding.deleteButton.setOnClickListener { }
        }
    }

    /**
     * Adapter callback that sets the show/hide mode, then rebuilds the bar. setBottomView then
     * recomputes _allVisibleMode from the adapter's hasInvisible().
     */
    override fun onSelectedAllVisible() {
        _allVisibleMode = false
        setBottomView()
    }

    override fun onSelectedAllInvisible() {
        _allVisibleMode = true
        setBottomView()
    }
}
