/*
 * Shows a grid of Marintik entries loaded through MarintikViewModel, with a title, a description
 * panel and a home-page button filled from PreferenceHelper.Marintik values. onActivityCreated
 * sizes the grid and the description area, binds the adapter to the fragment's own list, observes
 * the view model and then starts loading. onConfigurationChanged applies the same sizing again.
 * Row taps from the adapter and the close button of the load-error dialog are passed on to the
 * host activity only when it implements MarinetickFragmentListener.
 */
package jp.dordetia.nps.fragment

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.dordetia.nps.R
import jp.dordetia.nps.adapter.MarintikListAdapter
import jp.dordetia.nps.db.entity.Marintik
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.Util
import jp.dordetia.nps.viewmodel.MarintikViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MarintikFragment : Fragment(), MarintikListAdapter.MarinetikListListener {
    private lateinit var _viewModel: MarintikViewModel
    private lateinit var _marinetikListAdapter: MarintikListAdapter
    /**
     * Owned by the fragment and handed by reference to the adapter. The observer refills it in
     * place, so the adapter sees new items once notifyDataSetChanged is called.
     */
    private val _marinetikList = ArrayList<Marintik>()

    companion object {
        fun newInstance(): MarintikFragment {
            return MarintikFragment()
        }
    }

    /**
     * Optional contract for the host activity; every call site checks it with "is" first, so a
     * host without it just gets no callbacks.
     */
    interface MarinetickFragmentListener {
        fun onClickRow(marintik: Marintik)
        fun onNetworkError()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_marintik, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.setTitle(R.string.marintik_title)

        val layoutManager: RecyclerView.LayoutManager

        // Tablets and landscape get 3 columns and a 55dp description area; phones in portrait get
        // 2 columns and 110dp. Both heights are converted to pixels before being set.
        if (Util.isTablet(requireContext()) || !Util.screenOrientationIsPortrait(requireContext())) {
            layoutManager = GridLayoutManager(activity, 3)

            val layoutParams = requireView().findViewById<ScrollView>(R.id.descriptionTextScrollView).layoutParams
            layoutParams.height = Util.convertDp2Px(55F, requireContext()).toInt()
            requireView().findViewById<ScrollView>(R.id.descriptionTextScrollView).setLayoutParams(layoutParams)
        } else {
            layoutManager = GridLayoutManager(activity, 2)

            val layoutParams = requireView().findViewById<ScrollView>(R.id.descriptionTextScrollView).layoutParams
            layoutParams.height = Util.convertDp2Px(110F, requireContext()).toInt()
            requireView().findViewById<ScrollView>(R.id.descriptionTextScrollView).setLayoutParams(layoutParams)
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        _marinetikListAdapter = MarintikListAdapter(activity as Context, _marinetikList, this)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = _marinetikListAdapter

        // Sets the starting state from the stored URL before any data arrives; the observer sets
        // it again on each emission.
        requireView().findViewById<Button>(R.id.homePageButton).isEnabled = PreferenceHelper.Marintik.url != null

        requireView().findViewById<Button>(R.id.homePageButton).setOnClickListener {
            // The URL is read again at click time, so if it is null at that moment nothing is
            // started.
            if (PreferenceHelper.Marintik.url != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(PreferenceHelper.Marintik.url)

                startActivity(intent)
            }
        }

        _viewModel = ViewModelProviders.of(this).get(MarintikViewModel::class.java)

        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed. The title,
        // description and URL come from PreferenceHelper at each emission, not from the emitted
        // list.
        _viewModel.marintiks.observe(viewLifecycleOwner, Observer {
            _marinetikList.clear()
            // The emitted collection is copied into a new ArrayList before being added to the
            // adapter's list.
            _marinetikList.addAll(ArrayList(it))

            _marinetikListAdapter.notifyDataSetChanged()

            if (PreferenceHelper.Marintik.title != null) {
                activity?.setTitle(PreferenceHelper.Marintik.title)
            }
            if (PreferenceHelper.Marintik.description != null) {
                requireView().findViewById<TextView>(R.id.descriptionTextView).text = PreferenceHelper.Marintik.description
            } else {
                // Clears the text so a description from an earlier emission does not stay on
                // screen.
                requireView().findViewById<TextView>(R.id.descriptionTextView).text = ""
            }

            requireView().findViewById<Button>(R.id.homePageButton).isEnabled = PreferenceHelper.Marintik.url != null
        })

        // The callback given to loadMarintiks switches to the main dispatcher before building the
        // dialog, because views and dialogs must be touched on the main thread.
        _viewModel.loadMarintiks {
            GlobalScope.launch(Dispatchers.Main) {
                // If the fragment has been detached by the time this runs, there is no activity
                // and no dialog is shown.
                val activity = this@MarintikFragment.activity ?: return@launch
                val alertDialog =
                    AlertDialog.Builder(activity).setMessage("\u30de\u30ea\u30f3\u30c1\u30c3\u30af\u8857\u9053\u306e\u30c7\u30fc\u30bf\u3092\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u74b0\u5883\u3092\u78ba\u8a8d\u306e\u3046\u3048\u6642\u9593\u3092\u958b\u3051\u3066\u304a\u8a66\u3057\u304f\u3060\u3055\u3044")

                // Because the dialog is not cancelable, this button is the only way to close it;
                // it then reports the error to the host when the host implements the listener.
                alertDialog.setNegativeButton(R.string.close) { _, _ ->
                    if (activity is MarinetickFragmentListener) {
                        activity.onNetworkError()
                    }
                }.setCancelable(false).show()
            }
        }
    }

    /**
     * Fragments get this only when the activity handles configuration changes itself instead of
     * being recreated. It repeats the column and height rule from onActivityCreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (Util.isTablet(requireContext()) || !Util.screenOrientationIsPortrait(requireContext())) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(activity, 3)

            val layoutParams = requireView().findViewById<ScrollView>(R.id.descriptionTextScrollView).layoutParams
            layoutParams.height = Util.convertDp2Px(55F, requireContext()).toInt()
            requireView().findViewById<ScrollView>(R.id.descriptionTextScrollView).setLayoutParams(layoutParams)
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(activity, 2)

            val layoutParams = requireView().findViewById<ScrollView>(R.id.descriptionTextScrollView).layoutParams
            layoutParams.height = Util.convertDp2Px(110F, requireContext()).toInt()
            requireView().findViewById<ScrollView>(R.id.descriptionTextScrollView).setLayoutParams(layoutParams)
        }
    }

    /**
     * Called by the adapter for a tapped row and passed on to the host activity.
     */
    override fun onClickRow(marintik: Marintik) {
        if (activity is MarinetickFragmentListener) {
            (activity as MarinetickFragmentListener).onClickRow(marintik)
        }
    }
}
