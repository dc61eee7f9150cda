/*
 * Runs a search panel that first shows a menu of spot genres and then a list of spots that match
 * the chosen genre and the typed text. Typing or picking a genre sets `_genre` and `_searchText`
 * and calls `reloadSpots`, which asks `SpotSearchViewModel` to load spots around the host
 * activity's map center. The view model's `spots` LiveData then refills `_spotList` in place for
 * `SpotListAdapter`. `toggleView` switches between the two lists. A billing broadcast, received
 * only while the fragment is resumed, redraws the genre menu. Host callbacks go out through
 * `SpotSearchFragmentListener`.
 */
package jp.dordetia.nps.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.dordetia.nps.MainActivity
import jp.dordetia.nps.R
import jp.dordetia.nps.adapter.SpotListAdapter
import jp.dordetia.nps.adapter.SpotMenuListAdapter
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.dto.SpotContainer
import jp.dordetia.nps.extentions.hideKeyboard
import jp.dordetia.nps.map.SpotGenre
import jp.dordetia.nps.util.Util
import jp.dordetia.nps.viewmodel.SpotSearchViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SpotSearchFragment : Fragment(), SpotMenuListAdapter.SpotMenuListListener, SpotListAdapter.SpotListListener {

    private var _enable = false
    private lateinit var _spotMenuListAdapter: SpotMenuListAdapter
    private lateinit var _spotListAdapter: SpotListAdapter
    private lateinit var _viewModel: SpotSearchViewModel
    private var _listener: SpotSearchFragmentListener? = null
    /**
     * The same list instance is passed to `SpotListAdapter`, so it is only cleared and refilled,
     * never reassigned; a new list would leave the adapter showing stale rows.
     */
    private var _spotList: ArrayList<SpotContainer> = ArrayList()
    /**
     * Null means no genre is selected, so the text watcher decides between the menu and the spot
     * list from the search text alone.
     */
    private var _genre: SpotGenre? = null
    private var _searchText: String = ""
    private val _broadcastReceiver = MyBroadcastReceiver()
    /**
     * Gets its action in `onActivityCreated`, which runs before `onResume` registers the receiver
     * with it.
     */
    private var _intentFilter: IntentFilter = IntentFilter()

    /**
     * Only `true` triggers a reload; `false` just records the flag. Reloading reads `_viewModel`,
     * so `onActivityCreated` must already have run.
     */
    fun setEnable(enable: Boolean) {
        this._enable = enable
        if (enable) {
            reloadSpots()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_point_search, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        _intentFilter.addAction(Billing.BILLING_ACTION)

        requireView().findViewById<ImageView>(R.id.cancelButton).setOnClickListener {
            clearFocus()
            _listener?.onClickCancel()
        }

        // Returns to the genre menu without clearing `_searchText` or reloading, so the spot list
        // keeps its last results until the next reload.
        requireView().findViewById<ImageView>(R.id.backButton).setOnClickListener {
            _genre = null
            toggleView(true)
        }

        // Emptying the text fires `afterTextChanged`, which reloads with an empty query and shows
        // the menu again if no genre is selected.
        requireView().findViewById<TextView>(R.id.editCancelButton).setOnClickListener {
            clearFocus()
            requireView().findViewById<EditText>(R.id.searchEditText).setText("", TextView.BufferType.NORMAL)
            hideKeyboard()
            _listener?.onClickEditCancel()
        }

        requireView().findViewById<ImageView>(R.id.expandButton).setOnClickListener {
            _listener?.onClickExpand()
            }

        // The search field starts with no focus and no cursor; the host turns it on with
        // `updateEditTextEnable(true)`.
        updateEditTextEnable(false)

        requireView().findViewById<EditText>(R.id.searchEditText).setOnClickListener {
            _listener?.onClickEditText()
            Util.showSoftInput(requireActivity(), requireView().findViewById(R.id.searchEditText))
        }

        // Returning false leaves the Enter key to the EditText's own handling after focus and
        // keyboard are dropped.
        requireView().findViewById<EditText>(R.id.searchEditText).setOnKeyListener { _, keyCode, event ->
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                clearFocus()
                hideKeyboard()
            }
            return@setOnKeyListener false
        }

        val divider = DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(divider)
        // Portrait shows the genres as a two-column grid and landscape as a single column;
        // `onConfigurationChanged` repeats this choice.
        val manager = if (Util.screenOrientationIsPortrait(requireContext())) GridLayoutManager(requireActivity(), 2) else LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(manager)
        _spotMenuListAdapter = SpotMenuListAdapter(requireActivity(), SpotGenre.genres, this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = _spotMenuListAdapter

        val divider2 = DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.recyclerView2).addItemDecoration(divider2)
        val manager2 = LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.recyclerView2).setLayoutManager(manager2)
        _spotListAdapter = SpotListAdapter(requireActivity(), _spotList, this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView2).adapter = _spotListAdapter

        requireView().findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Every edit reloads. While a genre is selected the spot list stays visible whatever
            // the text; otherwise empty text shows the menu and any text shows the list.
            override fun afterTextChanged(s: Editable?) {
                _searchText = s.toString()
                reloadSpots()
                if (_searchText.isEmpty()) {
                    if (_genre == null) {
                        toggleView(true)
                    }
                } else {
                    if (_genre == null) {
                        toggleView(false)
                    }
                }
            }
        })

        _viewModel = ViewModelProviders.of(this).get(SpotSearchViewModel::class.java)
        // Bound to `viewLifecycleOwner`, so updates stop when the view is destroyed.
        _viewModel.spots.observe(viewLifecycleOwner) { spots: List<SpotContainer> ->
            _spotList.clear()
            _spotListAdapter.notifyDataSetChanged()
            // The emitted list is copied before being added, then the adapter is told again, and
            // the list scrolls back to its first row for the new results.
            _spotList.addAll(ArrayList(spots))
            _spotListAdapter.notifyDataSetChanged()

            requireView().findViewById<RecyclerView>(R.id.recyclerView2).scrollToPosition(0)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only the genre list changes layout with orientation; `recyclerView2` stays a plain
        // vertical list.
        val manager = if (Util.screenOrientationIsPortrait(requireContext())) GridLayoutManager(requireActivity(), 2) else LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(manager)
    }

    fun setListener(listener: SpotSearchFragmentListener) {
        _listener = listener
    }

    /**
     * Makes the parent layout focusable and gives it focus, which takes focus away from the search
     * field.
     */
    fun clearFocus() {
        requireView().findViewById<LinearLayout>(R.id.parentLayout).setFocusable(1)
        requireView().findViewById<LinearLayout>(R.id.parentLayout).setFocusableInTouchMode(true)
        requireView().findViewById<LinearLayout>(R.id.parentLayout).requestFocus()
    }

    /**
     * `true` makes the field focusable with a cursor, shows the edit-cancel button and focuses the
     * field. `false` undoes each of these and moves focus to the parent.
     */
    fun updateEditTextEnable(enable: Boolean) {
        if (enable) {
            requireView().findViewById<EditText>(R.id.searchEditText).setCursorVisible(true)
            requireView().findViewById<EditText>(R.id.searchEditText).setFocusable(1)
            requireView().findViewById<EditText>(R.id.searchEditText).setFocusableInTouchMode(true)
            requireView().findViewById<TextView>(R.id.editCancelButton).setVisibility(View.VISIBLE)
            requireView().findViewById<EditText>(R.id.searchEditText).requestFocus()
        } else {
            requireView().findViewById<EditText>(R.id.searchEditText).setCursorVisible(false)
            requireView().findViewById<EditText>(R.id.searchEditText).setFocusable(false)
            requireView().findViewById<EditText>(R.id.searchEditText).setFocusableInTouchMode(false)
            requireView().findViewById<TextView>(R.id.editCancelButton).setVisibility(View.GONE)
            clearFocus()
        }
    }

    /**
     * Returns without loading if the host isn't `MainActivity` or has no map center. In that case
     * `_spotList` keeps its previous contents.
     */
    private fun reloadSpots() {
        if (getActivity() !is MainActivity) {
            return
        }

        val latLng = (requireActivity() as MainActivity).mapCenterLatLng() ?: return

        _viewModel.loadSpots(_genre, _searchText, latLng)
    }

    override fun onClickRow(spotGenre: SpotGenre) {
        if (getActivity() == null) {
            return
        }
        // Subscription genres run the same three steps only through `Billing.subscribedExecute`.
        // The callback is launched on `Dispatchers.Main` so the view changes happen on the main
        // thread.
        if (spotGenre.needSubscribe) {
            Billing.subscribedExecute({
                GlobalScope.launch(Dispatchers.Main) {
                    _genre = spotGenre
                    reloadSpots()
                    toggleView(false)
                }
            }, requireActivity().supportFragmentManager)
        } else {
            _genre = spotGenre
            reloadSpots()
            toggleView(false)
        }
    }

    /**
     * Taps on spots and guide items are passed straight on to the host listener.
     */
    override fun onClickRow(spotContainer: SpotContainer) {
        _listener?.onClickRow(spotContainer)
    }

    override fun onClickSGuide(sguideFileName: String) {
        _listener?.onClickSGuide(sguideFileName)
    }

    /**
     * Portrait rotates the icon 180° when open and 0° when closed; landscape uses -90° and 90°.
     */
    fun setExpandImage(open: Boolean) {
        if (Util.screenOrientationIsPortrait(requireContext())) {
            requireView().findViewById<ImageView>(R.id.expandButton).setRotation(if (open) 180f else 0f)
        } else {
            requireView().findViewById<ImageView>(R.id.expandButton).setRotation(if (open) -90f else 90f)
        }
    }

    /**
     * `true` shows the genre menu with the cancel button; `false` shows the spot list with the
     * back button. In each pair exactly one view is visible.
     */
    fun toggleView(first: Boolean) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setVisibility(if (first) View.VISIBLE else View.GONE)
        requireView().findViewById<RecyclerView>(R.id.recyclerView2).setVisibility(if (first) View.GONE else View.VISIBLE)

        requireView().findViewById<ImageView>(R.id.cancelButton).setVisibility(if (first) View.VISIBLE else View.GONE)
        requireView().findViewById<ImageView>(R.id.backButton).setVisibility(if (first) View.GONE else View.VISIBLE)
    }

    /**
     * Pairs with the registration in `onResume`, so the receiver is active only while the fragment
     * is resumed.
     */
    override fun onPause() {
        super.onPause()
        val context = getContext()
        context?.unregisterReceiver(_broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        val context = getContext()
        // `RECEIVER_NOT_EXPORTED` limits delivery to broadcasts from this app.
        context?.let { ContextCompat.registerReceiver(it, _broadcastReceiver, _intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED) }
    }

    interface SpotSearchFragmentListener {
        fun onClickCancel()
        fun onClickRow(spot: SpotContainer?)
        fun onClickSGuide(sguideFileName: String?)
        fun onClickEditText()
        fun onClickEditCancel()
        fun onClickExpand()
    }

    /**
     * An inner class so it can reach the fragment's genre adapter.
     */
    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            if (intent.action == Billing.BILLING_ACTION) {
                Log.d(LayerSettingDialogFragment::class.java.simpleName, "receive billing action")
                GlobalScope.launch(Dispatchers.Main) {
                    // The adapter is lateinit, so the check skips the refresh until
                    // `onActivityCreated` has built it; afterwards the genre rows are bound again.
                    if (this@SpotSearchFragment::_spotMenuListAdapter.isInitialized) {
                        _spotMenuListAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
