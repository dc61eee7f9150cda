/*
 * Shows the user's saved plans with a search box, three sort modes and a select mode whose bottom
 * bar shares, hides or shows, or deletes the chosen plans. Every sort or search change calls
 * _viewModel.loadPlans with orderByStr() and the search text. The observer on _viewModel.plans
 * then rebuilds the row list, adding section headers that depend on the sort type, copies the
 * plans into _planList, refreshes the adapter and calls setBottomView. _listDataset is the same
 * list object the adapter holds, and each plan's selected flag in _planList drives the bottom bar.
 * Create the fragment through newInstance, because onActivityCreated needs the location argument.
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
import jp.dordetia.nps.adapter.PlanListAdapter
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.util.DrawableUtil
import jp.dordetia.nps.util.GpxUtil
import jp.dordetia.nps.viewmodel.PlanViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the adapter's listener and forwards row clicks to the host activity through
 * PlanFragmentListener. If the activity does not implement that interface, the as? cast gives null
 * and the clicks are silently dropped.
 */
class PlanFragment : Fragment(), PlanListAdapter.PlanListListener {
  companion object {
    const val BUNDLE_KEY_LATLNG = "BUNDLE_KEY_LATLNG"

    /**
     * onActivityCreated dereferences _currentLatLng with !!, so a fragment created without this
     * bundle throws when its view is set up.
     */
    fun newInstance(currentLatLng: LatLng): PlanFragment {
      return PlanFragment().apply {
        val bundle = Bundle()
        bundle.putParcelable(BUNDLE_KEY_LATLNG, currentLatLng)
        arguments = bundle
      }
    }
  }

  /**
   * Assigned near the end of onActivityCreated. The click and text listeners that use it run only
   * after that assignment.
   */
  internal lateinit var _viewModel: PlanViewModel
  private var _currentLatLng: LatLng? = null
  private var _selectMenu: MenuItem? = null
  private var _cancelMenu: MenuItem? = null
  private var _selectMode: Boolean = false
  /**
   * Holds the plans from the last emission of the view model. Selection is read from each item's
   * selected flag.
   */
  private var _planList: ArrayList<Plan> = arrayListOf()
  /**
   * Mixes header rows built from strings and plan rows. The adapter keeps this same instance, so
   * clearing and refilling it and then calling notifyDataSetChanged is enough to update the list.
   */
  private var _listDataset: ArrayList<PlanListAdapter.RecyclerState> = arrayListOf()
  /**
   * 1 sorts by name, 2 by departure time and 3 by line type. Any other value gives a null order
   * from orderByStr and a single total-count header. The starting value comes from the saved
   * preference.
   */
  private var _sortType: Int = PreferenceHelper.planSortType
  private var _sortDesc: Boolean = PreferenceHelper.planSortDesc
  /**
   * The visibility that the next press of the disable button writes to the selected plans: true
   * makes them visible. It is refreshed from the adapter's hasInvisible() on every setBottomView.
   */
  private var _allVisibleMode: Boolean = true

  /**
   * Stays null until the first edit. The observer treats both null and "" as "no search".
   */
  internal var _searchText: String? = null

  private lateinit var _planListAdapter: PlanListAdapter

  /**
   * Without this call onCreateOptionsMenu would never run, and the select and cancel items would
   * not exist.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setHasOptionsMenu(true)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_plan, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    activity?.setTitle(R.string.plan_title)

    arguments?.let {
      _currentLatLng = it.getParcelable(BUNDLE_KEY_LATLNG)
    }

    requireView().findViewById<TextView>(R.id.createTextButton).setOnClickListener {
      (activity as? PlanFragmentListener)?.onClickNew()
    }

    val dividerItemDecoration =
      DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL)
    requireView().findViewById<RecyclerView>(R.id.recyclerView)
      .addItemDecoration(dividerItemDecoration)
    val layoutManager = LinearLayoutManager(requireActivity())
    requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
    // The adapter starts with the current _selectMode, which is false here. It shares
    // _listDataset, so it shows whatever the observer later puts into that list.
    _planListAdapter =
      PlanListAdapter(requireActivity(), _listDataset, _currentLatLng!!, _selectMode, this)
    requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = _planListAdapter

    setSortButtonText()

    // Pressing the sort that is already active flips its direction. Pressing another sort switches
    // to it, starting descending. Example: name ascending, press name, now name descending; then
    // press departure, now type 2 descending. Both values are saved, so the next fragment starts
    // with them.
    requireView().findViewById<Button>(R.id.sortNameButton).setOnClickListener {
      if (_sortType == 1) {
        _sortDesc = !_sortDesc
      } else {
        _sortType = 1
        _sortDesc = true
      }
      PreferenceHelper.planSortType = _sortType
      PreferenceHelper.planSortDesc = _sortDesc

      _viewModel.loadPlans(orderByStr(), _searchText, _planList)

      setSortButtonText()
    }

    // Same toggle rule as the name button, applied to sort type 2.
    requireView().findViewById<Button>(R.id.sortDepartureAtButton).setOnClickListener {
      if (_sortType == 2) {
        _sortDesc = !_sortDesc
      } else {
        _sortType = 2
        _sortDesc = true
      }
      PreferenceHelper.planSortType = _sortType
      PreferenceHelper.planSortDesc = _sortDesc

      _viewModel.loadPlans(orderByStr(), _searchText, _planList)

      setSortButtonText()
    }

    // Same toggle rule, applied to sort type 3.
    requireView().findViewById<Button>(R.id.sortLineButton).setOnClickListener {
      if (_sortType == 3) {
        _sortDesc = !_sortDesc
      } else {
        _sortType = 3
        _sortDesc = true
      }
      PreferenceHelper.planSortType = _sortType
      PreferenceHelper.planSortDesc = _sortDesc

      _viewModel.loadPlans(orderByStr(), _searchText, _planList)

      setSortButtonText()
    }

    requireView().findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }

      // Runs on every edit, so each keystroke starts a new query.
      override fun afterTextChanged(s: Editable?) {
        _searchText = s.toString()

        _viewModel.loadPlans(orderByStr(), _searchText, _planList)
      }
    })

    // The bottom action bar is shown only in select mode.
    requireView().findViewById<LinearLayout>(R.id.bottomView).visibility =
      if (_selectMode) View.VISIBLE else View.GONE

    // No plans have loaded yet, so _planList is empty. If the selected count is 0, the check 0 ==
    // 0 in setBottomView gives the all-select button its clear icon at first.
    setBottomView()

    _viewModel = ViewModelProviders.of(this).get(PlanViewModel::class.java)
    // While a search is active, the list area stays visible even when nothing matches, and the
    // not-found layout is kept for an empty plan list with no search.
    _viewModel.plans.observe(viewLifecycleOwner, { plans ->
      if (_searchText != null && _searchText != "") {
        requireView().findViewById<RelativeLayout>(R.id.notFoundLayout).visibility = View.GONE
        requireView().findViewById<CoordinatorLayout>(R.id.mainLayout).visibility = View.VISIBLE
      } else {
        requireView().findViewById<RelativeLayout>(R.id.notFoundLayout).visibility =
          if (plans.isEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<CoordinatorLayout>(R.id.mainLayout).visibility =
          if (plans.isEmpty()) View.GONE else View.VISIBLE
      }

      // Hides both the select and cancel menu items when there are no plans to select.
      toggleMenuVisible(!plans.isEmpty())

      // Both lists are cleared before they are rebuilt, so repeated emissions never add duplicate
      // rows.
      _planList.clear()
      _listDataset.clear()
      when (_sortType) {
        3 -> {
          // Group plans by line type, each group headed by its type and count
          val allSpotItems = arrayListOf<PlanListAdapter.RecyclerState>()
          // Each line type's value is multiplied by -1 when descending, which reverses
          // compareValues. Example: values 1, 2 and 3 descending become -1, -2 and -3, giving the
          // order 3, 2, 1. A type with no plans is skipped, so no header with a zero count
          // appears. Each header is the line type's string form followed by its count in
          // parentheses.
          LineType.lineTypes().sortedWith { x, y ->
            compareValues(
              x.value * (if (_sortDesc) -1 else 1), y.value * (if (_sortDesc) -1 else 1)
            )
          }.forEach { lineType ->
            val spotItems =
              plans.filter { it.lineType == lineType }.map { PlanListAdapter.RecyclerState(it) }
            if (spotItems.isNotEmpty()) {
              allSpotItems.add(PlanListAdapter.RecyclerState("$lineType(${spotItems.size})"))
              allSpotItems.addAll(spotItems)
            }
          }
          _listDataset.addAll(allSpotItems)
        }

        2 -> {
          // Plans with a departure time come first, then those without. Both headers are always
          // added, even with a count of 0. Inside each group, plans keep the order in which the
          // query returned them.
          val existItems = plans.filter { it.departureAt != null }.map { PlanListAdapter.RecyclerState(it) }
          val notExistItems = plans.filter { it.departureAt == null }.map { PlanListAdapter.RecyclerState(it) }
          val header1 = PlanListAdapter.RecyclerState(
            getString(
              R.string.plan_list_section_has_departure_at_format,
              existItems.size
            )
          )
          val header2 = PlanListAdapter.RecyclerState(
            getString(
              R.string.plan_list_section_not_set_departure_at_format,
              notExistItems.size
            )
          )
          _listDataset.addAll(listOf(header1) + existItems + listOf(header2) + notExistItems)
        }

        else -> {
          // Every sort other than 2 and 3 uses one header carrying the total count, followed by
          // all plans in query order.
          val spotItems = plans.map { PlanListAdapter.RecyclerState(it) }
          val header = PlanListAdapter.RecyclerState(
            getString(
              R.string.list_section_total_count_format,
              spotItems.size
            )
          )
          _listDataset.addAll(listOf(header) + spotItems)
        }
      }
      // _planList is refilled after the rows are built, because the share, hide and delete actions
      // read selections from it.
      _planList.addAll(plans)
      _planListAdapter.notifyDataSetChanged()

      // The number of plans may have changed, so the all-select check and the enabled buttons are
      // worked out again.
      setBottomView()
    })

    // Starts the first load. Its result reaches the observer registered above.
    _viewModel.loadPlans(orderByStr(), _searchText, _planList)
  }

  /**
   * Builds the order string passed to loadPlans. Type 3 adds color as a second key, so for example
   * descending gives "lineType desc, color desc". Any other sort type gives null.
   */
  internal fun orderByStr(): String? {
    return when (_sortType) {
      1 -> if (_sortDesc) "name desc" else "name asc"
      2 -> if (_sortDesc) "departureAt desc" else "departureAt asc"
      3 -> if (_sortDesc) "lineType desc, color desc" else "lineType asc, color asc"
      else -> null
    }
  }

  /**
   * Does nothing until onCreateOptionsMenu has stored both items. When enabled, exactly one of
   * select and cancel is shown, chosen by _selectMode; when disabled, both are hidden.
   */
  private fun toggleMenuVisible(enable: Boolean) {
    _selectMenu?.let { m0 ->
      _cancelMenu?.let { m1 ->
        if (enable) {
          m0.isVisible = !_selectMode
          m1.isVisible = _selectMode
        } else {
          m0.isVisible = false
          m1.isVisible = false
        }
      }
    }
  }

  /**
   * The menu and the first data emission can come in either order, so the visibility set here uses
   * the current _planList and the observer sets it again later.
   */
  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)

    inflater.inflate(R.menu.fragment_plan, menu)

    val selectMenu = menu.findItem(R.id.action_select)
    val cancelMenu = menu.findItem(R.id.action_cancel)

    _selectMenu = selectMenu
    _cancelMenu = cancelMenu
    toggleMenuVisible(!_planList.isEmpty())

    // Enters select mode: swaps the menu items, tells the adapter, and shows the bottom bar.
    selectMenu.setOnMenuItemClickListener {
      _selectMode = true
      selectMenu.isVisible = !_selectMode
      cancelMenu.isVisible = _selectMode
      _planListAdapter.updateSelectMode(_selectMode)
      requireView().findViewById<LinearLayout>(R.id.bottomView).visibility =
        if (_selectMode) View.VISIBLE else View.GONE
      true
    }

    // Leaves select mode the same way, in reverse. The fragment itself does not clear the selected
    // flags here.
    cancelMenu.setOnMenuItemClickListener {
      _selectMode = false
      selectMenu.isVisible = !_selectMode
      cancelMenu.isVisible = _selectMode
      _planListAdapter.updateSelectMode(_selectMode)
      requireView().findViewById<LinearLayout>(R.id.bottomView).visibility =
        if (_selectMode) View.VISIBLE else View.GONE
      true
    }
  }

  /**
   * Only the active sort button gets the up or down suffix. The other two show their plain labels.
   */
  private fun setSortButtonText() {
    requireView().findViewById<Button>(R.id.sortNameButton).text =
      getString(R.string.plan_sort_name) +
          if (_sortType == 1) " " + getString(if (_sortDesc) R.string.sort_down else R.string.sort_up) else ""
    requireView().findViewById<Button>(R.id.sortDepartureAtButton).text =
      getString(R.string.plan_sort_departure_at) +
          if (_sortType == 2) " " + getString(if (_sortDesc) R.string.sort_down else R.string.sort_up) else ""
    requireView().findViewById<Button>(R.id.sortLineButton).text =
      getString(R.string.plan_sort_line) +
          if (_sortType == 3) " " + getString(if (_sortDesc) R.string.sort_down else R.string.sort_up) else ""
  }

  /**
   * Replaces the icons and click listeners of all four bottom buttons on every call, because each
   * listener captures the current selection state. The select toggle, data reloads and adapter
   * callbacks all call it.
   */
  internal fun setBottomView() {
    val selectedCount = _planListAdapter.selectedCount()
    _allVisibleMode = _planListAdapter.hasInvisible()

    // When everything is selected, the button clears the selection; otherwise it selects
    // everything. Example: 3 of 3 selected gives the clear icon, while 2 of 3 gives select-all.
    if (selectedCount == _planList.size) {
      requireView().findViewById<ImageButton>(R.id.allSelectButton).setImageDrawable(
        DrawableUtil.createDrawable(
          requireContext(),
          R.drawable.ic_menu_allcheck_clear,
          R.color.enable_item
        )
      )
      requireView().findViewById<ImageButton>(R.id.allSelectButton).setOnClickListener {
        _planListAdapter.updateAllSelect(false)
        setBottomView()
      }
    } else {
      requireView().findViewById<ImageButton>(R.id.allSelectButton).setImageDrawable(
        DrawableUtil.createDrawable(
          requireContext(),
          R.drawable.ic_menu_allcheck,
          R.color.enable_item
        )
      )
      requireView().findViewById<ImageButton>(R.id.allSelectButton).setOnClickListener {
        _planListAdapter.updateAllSelect(true)
        setBottomView()
      }
    }

    // Share, visibility and delete are enabled only when at least one plan is selected.
    if (selectedCount > 0) {
      requireView().findViewById<ImageButton>(R.id.shareButton).isEnabled = true
      requireView().findViewById<ImageButton>(R.id.shareButton).setImageDrawable(
        DrawableUtil.createDrawable(requireContext(), R.drawable.ic_share, R.color.enable_item)
      )
      requireView().findViewById<ImageButton>(R.id.shareButton).setOnClickListener {
        // The selection is read when the button is clicked, not when the listener was set.
        val selected = _planList.filter { it.selected }
        if (selected.isNotEmpty()) {
          val shareIntent = GpxUtil.planShareIntent(requireActivity(), selected)
          requireActivity().startActivity(shareIntent)
        }
      }

      requireView().findViewById<ImageButton>(R.id.disableButton).isEnabled = true
      requireView().findViewById<ImageButton>(R.id.disableButton).setImageDrawable(
        DrawableUtil.createDrawable(
          requireContext(),
          if (_allVisibleMode) R.drawable.ic_menu_visibility_on else R.drawable.ic_menu_visibility_off,
          R.color.enable_item
        )
      )
      requireView().findViewById<ImageButton>(R.id.disableButton).setOnClickListener {
        val selectedSpot = _planList.filter { it.selected }

        // Runs off the main thread. It writes the new visibility both to the in-memory plans and
        // to the database by id, and id!! requires that every selected plan has an id.
        GlobalScope.launch {
          selectedSpot.forEach { it.visible = _allVisibleMode }
          MyDatabase.db.planDao().updateVisible(_allVisibleMode, selectedSpot.map { it.id!! })

          withContext(Dispatchers.Main) {
            // The view can be destroyed before the database write finishes. Returning here keeps
            // requireView from throwing.
            if (view == null) return@withContext
            // Flips the mode so the next press does the opposite. It then reloads, clears the
            // selection and refreshes the bar.
            _allVisibleMode = !_allVisibleMode
            requireView().findViewById<ImageButton>(R.id.disableButton).setImageDrawable(
              DrawableUtil.createDrawable(
                requireContext(),
                if (_allVisibleMode) R.drawable.ic_menu_visibility_on else R.drawable.ic_menu_visibility_off,
                R.color.enable_item
              )
            )

            _viewModel.loadPlans(orderByStr(), _searchText, _planList)
            _planListAdapter.updateAllSelect(false)
            setBottomView()
          }
        }
      }

      requireView().findViewById<ImageButton>(R.id.deleteButton).isEnabled = true
      requireView().findViewById<ImageButton>(R.id.deleteButton).setImageDrawable(
        DrawableUtil.createDrawable(
          requireContext(),
          R.drawable.ic_trash_can,
          R.color.enable_item
        )
      )
      requireView().findViewById<ImageButton>(R.id.deleteButton).setOnClickListener {
        // The selected plans are captured when the button is clicked, and their count appears in
        // the confirmation message.
        val plans = _planList.filter { it.selected }

        AlertDialog.Builder(requireActivity())
          .setTitle(R.string.dialog_delete_title)
          .setMessage(getString(R.string.dialog_selected_plan_delete_message, plans.size))
          .setPositiveButton(R.string.delete) { _, _ ->
            CoroutineScope(Dispatchers.Main).launch {
              // The loading dialog is shown on the main thread while the delete runs on the IO
              // dispatcher. The dialog is dismissed before the list is reloaded.
              val dialog = LoadingDialogFragment()
              dialog.show(childFragmentManager, LoadingDialogFragment::class.simpleName)
              withContext(Dispatchers.IO) {
                MyDatabase.db.planDao().delete(plans)
              }
              dialog.dismiss()

              _viewModel.loadPlans(orderByStr(), _searchText, _planList)
            }
          }.setNegativeButton(R.string.cancel, null)
          .show()
      }
    } else {
      // With nothing selected, each button is disabled and given an empty listener, so an action
      // captured by an earlier call can no longer run.
      requireView().findViewById<ImageButton>(R.id.shareButton).isEnabled = false
      requireView().findViewById<ImageButton>(R.id.shareButton).setImageDrawable(
        DrawableUtil.createDrawable(requireContext(), R.drawable.ic_share, R.color.disable_item)
      )
      requireView().findViewById<ImageButton>(R.id.shareButton).setOnClickListener {

      }

      requireView().findViewById<ImageButton>(R.id.disableButton).isEnabled = false
      requireView().findViewById<ImageButton>(R.id.disableButton).setImageDrawable(
        DrawableUtil.createDrawable(
          requireContext(),
          R.drawable.ic_menu_visibility_on,
          R.color.disable_item
        )
      )
      requireView().findViewById<ImageButton>(R.id.disableButton).setOnClickListener {
      }

      requireView().findViewById<ImageButton>(R.id.deleteButton).isEnabled = false
      requireView().findViewById<ImageButton>(R.id.deleteButton).setImageDrawable(
        DrawableUtil.createDrawable(
          requireContext(),
          R.drawable.ic_trash_can,
          R.color.disable_item
        )
      )
      requireView().findViewById<ImageButton>(R.id.deleteButton).setOnClickListener {
      }
    }
  }

  /**
   * Passes the plan through to the host activity, if it implements PlanFragmentListener.
   */
  override fun onClickPlanLocationButton(plan: Plan) {
    (activity as? PlanFragmentListener)?.onClickPlanLocationButton(plan)
  }

  override fun onClickRow(plan: Plan) {
    (activity as? PlanFragmentListener)?.onClickRow(plan)
  }

  /**
   * The adapter reports a change in selection, so the bottom bar's counts and icons are worked out
   * again.
   */
  override fun onChangeSelected() {
    setBottomView()
  }

  /**
   * The selected plans are all visible, so the next press of the visibility button hides them.
   */
  override fun onSelectedAllVisible() {
    _allVisibleMode = false
    setBottomView()
  }

  /**
   * The selected plans are all hidden, so the next press of the visibility button shows them.
   */
  override fun onSelectedAllInvisible() {
    _allVisibleMode = true
    setBottomView()
  }

  /**
   * The host activity implements this to handle new-plan, row and location clicks.
   */
  interface PlanFragmentListener {
    fun onClickPlanLocationButton(plan: Plan)
    fun onClickRow(plan: Plan)
    fun onClickNew()
  }
}
