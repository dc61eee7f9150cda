/*
 * Shows and edits one my spot that the caller passes in with newInstance, together with the
 * position distances are measured from and the id of the spot being navigated. onCreateView builds
 * the binding and onActivityCreated reads the arguments into fields, fills the views and wires
 * every listener, so the two must run in that order. All handlers edit the same _mySpot object in
 * place. Icon and position edits are written to EntityCache right away in a background coroutine.
 * Name, memo and visibility stay in the views until save() runs from the home item, the share item
 * or the back key.
 */
package jp.dordetia.nps.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.mapbox.mapboxsdk.geometry.LatLng
import java.text.SimpleDateFormat
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.FragmentMySpotDetailBinding
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.extentions.parseColor
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.map.MySpotIcon
import jp.dordetia.nps.util.GpxUtil
import jp.dordetia.nps.util.LocationFormat
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.util.UnitConvertor
import jp.dordetia.nps.viewmodel.MyPointDetailViewModel
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Shows one my spot: edits its name, memo, visibility, icon and position, shares it as GPX and
 * deletes it. Changes are written through EntityCache.
 */
class MySpotDetailFragment : Fragment(), View.OnKeyListener, IconSelectDialogFragment.OnIconChangeListener {
    /**
     * Implemented by the host activity to learn that the spot was deleted; the delete handler
     * calls it on the main thread only when the activity implements it.
     */
    interface MyPointDetailFragmentListener {
        fun myPointDeleted()
    }

    companion object {
        const val BUNDLE_KEY_MY_SPOT = "BUNDLE_KEY_MY_SPOT"
        const val BUNDLE_KEY_LATLNG = "BUNDLE_KEY_LATLNG"
        const val BUNDLE_KEY_NAVIGATIONING_MY_SPOT_ID = "BUNDLE_KEY_NAVIGATIONING_MY_SPOT_ID"
        /**
         * Packs the spot, the position distances are measured from and the id of the navigated
         * spot into the arguments that onActivityCreated reads back; the default -1 means none is
         * navigated.
         */
        fun newInstance(
            mySpot: MySpot,
            currentLatLng: LatLng,
            navigationingMySpotId: Int = -1,
        ) : MySpotDetailFragment {
            val fragment = MySpotDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_MY_SPOT, mySpot)
            bundle.putParcelable(BUNDLE_KEY_LATLNG, currentLatLng)
            bundle.putInt(BUNDLE_KEY_NAVIGATIONING_MY_SPOT_ID, navigationingMySpotId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Set in onCreateView; every other method touches it, so none may run before the view exists.
     */
    private lateinit var binding: FragmentMySpotDetailBinding
    private var _viewModel: MyPointDetailViewModel? = null
    /**
     * The spot being shown, changed in place by every handler and passed whole to EntityCache; the
     * !! uses rely on it being set from onActivityCreated on.
     */
    private var _mySpot: MySpot? = null
    private var _currentLatLng: LatLng? = null
    private var _navigationingMySpotId = -1
    // true while the position editor edits the latitude, false for the longitude
    private var _editLatitude = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this onCreateOptionsMenu is not called, so the share and delete items would not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentMySpotDetailBinding.inflate(inflater, container, false)
        val view = binding.root
        // The root view must be focusable and focused to receive the back key in onKey.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.setTitle(R.string.mypoint_detail_title)

        // Precondition: the fragment was built through newInstance; otherwise _mySpot stays null
        // and the first !! below throws.
        _mySpot = arguments?.getParcelable(BUNDLE_KEY_MY_SPOT)
        _currentLatLng = arguments?.getParcelable(BUNDLE_KEY_LATLNG)
        // -1 means no spot is being navigated.
        _navigationingMySpotId = arguments?.getInt(BUNDLE_KEY_NAVIGATIONING_MY_SPOT_ID) ?: -1

        _viewModel = ViewModelProviders.of(this).get(MyPointDetailViewModel::class.java)

        binding.nameEditText.setText(_mySpot!!.name, TextView.BufferType.NORMAL)
        binding.memoEditText.setText(_mySpot!!.memo, TextView.BufferType.NORMAL)
        binding.toggleSwitch.isChecked = _mySpot!!.visible
        binding.createdAtText.text = SimpleDateFormat(getString(R.string.datetime_at_format)).format(_mySpot!!.createdAt)
        setIconImage()
        setLatLonText()

        // The text fields get the same listener, so back is caught while either one has focus.
        binding.nameEditText.setOnKeyListener(this)
        binding.memoEditText.setOnKeyListener(this)

        binding.flagLayout.setOnClickListener {
            // The dialog starts from the spot's current icon, color and alpha and is shown as a
            // child of this fragment, which implements its OnIconChangeListener; unknownColor is
            // passed parsed, or null when absent.
            IconSelectDialogFragment.newInstance(
                _mySpot!!.icon,
                _mySpot!!.color,
                _mySpot!!.colorAlpha,
                _mySpot!!.unknownColor?.parseColor()
            ).show(childFragmentManager, IconSelectDialogFragment::class.simpleName)
        }

        binding.latitudeLayout.setOnClickListener { openLatLonEditor(true) }
        binding.longitudeLayout.setOnClickListener { openLatLonEditor(false) }
        // Cancel only hides the editor; the spot keeps its position.
        binding.cancelEditLatLonButton.setOnClickListener {
            binding.editLatLonLayout.visibility = View.GONE
        }
        binding.setLatLonButton.setOnClickListener {
            // A field that does not hold a number leaves the editor open and changes nothing.
            val value = editedDegrees() ?: return@setOnClickListener
            // Out-of-range input is ignored the same way, e.g. 95 for a latitude or 181 for a
            // longitude; exactly 90 or 180 passes.
            if (abs(value) > (if (_editLatitude) 90.0 else 180.0)) return@setOnClickListener
            if (_editLatitude) _mySpot!!.latitude = value else _mySpot!!.longitude = value
            binding.editLatLonLayout.visibility = View.GONE
            setLatLonText()
            // The view and _mySpot change at once while the database write runs in the background.
            GlobalScope.launch {
                EntityCache.updateMySpot(_mySpot!!)
            }
        }
    }

    private fun setIconImage() {
        // Draws the icon with the spot's ARGB color, so it must run again after any change to
        // icon, color or alpha.
        binding.iconImageView.setImageBitmap(_mySpot!!.icon.bitmap(requireContext(), _mySpot!!.colorARGB(requireContext())))
    }

    private fun setLatLonText() {
        // coordinateLocation returns the two display strings as a pair, latitude first.
        val (lat, lng) = LocationFormat.coordinateLocation(_mySpot!!.latLng())
        binding.latitudeText.text = lat
        binding.longitudeText.text = lng
        // The distance is measured from the position the caller passed in.
        _currentLatLng?.let {
            // Without a passed position this line is skipped and distanceText keeps its previous
            // text.
            binding.distanceText.text = UnitConvertor.distanceString(MapLocation.distanceBetween(it, _mySpot!!.latLng()).distance)
        }
    }

    /**
     * Opens the editor for one coordinate in the display format of the settings (DEG, DMM or DMS).
     * The spot being navigated to keeps its position.
     */
    private fun openLatLonEditor(latitude: Boolean) {
        // Both checks are needed: -1 means no navigation, so a spot whose id is -1 is never
        // blocked.
        if (_navigationingMySpotId != -1 && _navigationingMySpotId == _mySpot!!.id) {
            AlertDialog.Builder(requireActivity())
                .setTitle("マイスポットの編集不可")
                .setMessage("現在ナビ中のマイスポットにつき、位置の変更ができません")
                .setPositiveButton(R.string.close, null)
                .show()
            return
        }
        // Remembered so the set button and editedDegrees know which coordinate the editor holds.
        _editLatitude = latitude
        // The editor always shows the magnitude; editedDegrees restores the sign from the current
        // value.
        val value = abs(if (latitude) _mySpot!!.latitude else _mySpot!!.longitude)
        val format = PreferenceHelper.locationDisplayFormat
        // Any format value other than DMM or DMS shows the decimal-degree fields.
        binding.latLonDEG.visibility = if (format == "DMM" || format == "DMS") View.GONE else View.VISIBLE
        binding.latLonDMM.visibility = if (format == "DMM") View.VISIBLE else View.GONE
        binding.latLonDMS.visibility = if (format == "DMS") View.VISIBLE else View.GONE
        // All three forms are filled whatever the format, but only the visible one is read back;
        // %.6f rounds to six places, e.g. 139.7671248 shows as 139.767125.
        binding.degDegreeEditText.setText(String.format("%.6f", value))
        val dmm = LocationFormat.convertToDMM(value)
        // The first value of the pair fills the degree field, the second the minute field.
        binding.dmmDegreeEditText.setText(dmm.first.toString())
        binding.dmmMinuteEditText.setText(String.format("%.4f", dmm.second))
        val dms = LocationFormat.convertToDMS(value)
        binding.dmsDegreeEditText.setText(dms.first.toString())
        binding.dmsMinuteEditText.setText(dms.second.toString())
        binding.dmsSecondEditText.setText(String.format("%.2f", dms.third))
        binding.editLatLonLayout.visibility = View.VISIBLE
    }

    /**
     * The edited coordinate in degrees, keeping the hemisphere of the current one; null when a
     * field does not hold a number.
     */
    private fun editedDegrees(): Double? {
        // Which fields are read depends on the layout openLatLonEditor made visible: DMM first,
        // then DMS, otherwise DEG.
        val value = when {
            binding.latLonDMM.visibility == View.VISIBLE -> {
                val deg = binding.dmmDegreeEditText.text.toString().toIntOrNull() ?: return null
                val min = binding.dmmMinuteEditText.text.toString().toDoubleOrNull() ?: return null
                LocationFormat.dmmToDeg(deg, min)
            }
            binding.latLonDMS.visibility == View.VISIBLE -> {
                val deg = binding.dmsDegreeEditText.text.toString().toIntOrNull() ?: return null
                val min = binding.dmsMinuteEditText.text.toString().toIntOrNull() ?: return null
                val sec = binding.dmsSecondEditText.text.toString().toDoubleOrNull() ?: return null
                LocationFormat.dmsToDeg(deg, min, sec)
            }
            else -> binding.degDegreeEditText.text.toString().toDoubleOrNull() ?: return null
        }
        // Example: a spot at longitude -73.5 edited to 74 is saved as -74.0; a current value of
        // exactly 0 gives a positive result.
        val current = if (_editLatitude) _mySpot!!.latitude else _mySpot!!.longitude
        return if (current < 0) -value else value
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.fragment_mypoint_detail, menu)

        //アイコンの色を変える
        val shareIcon = DrawableCompat.wrap(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_share)!!)
        DrawableCompat.setTint(shareIcon, requireContext().getColor(R.color.white))
        val trashCanIcon = DrawableCompat.wrap(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_trash_can)!!)
        DrawableCompat.setTint(trashCanIcon, requireContext().getColor(R.color.white))
        // findItem only finds these items because inflate ran first; each item gets its own tinted
        // drawable.
        menu.findItem(R.id.action_share).setIcon(shareIcon)
        menu.findItem(R.id.action_delete).setIcon(trashCanIcon)
    }

    /**
     * Writes to the database only when name, memo or visibility differ from the spot. Icon and
     * position changes are written when they are made.
     */
    private fun save() {
        // Example: changing only the memo fails the second test, so all three fields are copied
        // and one update is written.
        if ((_mySpot!!.name == binding.nameEditText.text.toString()) &&
            (_mySpot!!.memo == binding.memoEditText.text.toString()) &&
            (_mySpot!!.visible == binding.toggleSwitch.isChecked)
        ) {
            return
        }
        _mySpot!!.name = binding.nameEditText.text.toString()
        _mySpot!!.memo = binding.memoEditText.text.toString()
        _mySpot!!.visible = binding.toggleSwitch.isChecked
        // Blocks until the update has finished, so the caller sees the saved spot.
        runBlocking {
            GlobalScope.launch {
                EntityCache.updateMySpot(_mySpot!!)
            }.join()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Saves, then falls through to the superclass result, so the up action itself is left
            // to the host.
            android.R.id.home -> {
                save()
            }
            R.id.action_share -> {
                activity?.let {
                    // Saved first so the shared GPX carries the name and memo as currently typed.
                    save()
                    val shareIntent = GpxUtil.myPointShareIntent(requireActivity(), listOf(_mySpot!!))
                    requireActivity().startActivity(shareIntent)
                }
            }
            R.id.action_delete -> {
                // Nothing is deleted until the positive button is pressed; the delete and the
                // callback then run in a background coroutine.
                AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.dialog_delete_title)
                    .setMessage(R.string.dialog_mypoint_delete_message)
                    .setPositiveButton(R.string.delete) { _, _ ->
                        GlobalScope.launch {
                            EntityCache.deleteMySpot(_mySpot!!)
                            // The activity is notified back on the main thread.
                            if (activity is MyPointDetailFragmentListener) {
                                withContext(Dispatchers.Main) {
                                    (activity as MyPointDetailFragmentListener).myPointDeleted()
                                }
                            }
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }
        // Every branch ends here, so whether an item counts as consumed is left to the superclass.
        return super.onOptionsItemSelected(item)
    }

    // Fragmentのホーム以外の戻るを検出する
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-up of back triggers; the key-down returns false and passes on, and the
        // consumed key-up makes save run once per press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            save()
            return true
        }
        return false
    }

    override fun onIconChange(icon: MySpotIcon, color: MyColor, alpha: Int) {
        // Nothing changes when icon and alpha are equal and color is the same instance; color is
        // compared by identity, not by equals.
        if (_mySpot!!.icon == icon && _mySpot!!.color === color && _mySpot!!.colorAlpha == alpha) return

        _mySpot!!.icon = icon
        _mySpot!!.color = color
        _mySpot!!.colorAlpha = alpha
        setIconImage()

        // The bitmap is redrawn before the write, so the view shows the choice while the update is
        // still running.
        GlobalScope.launch {
            EntityCache.updateMySpot(_mySpot!!)
        }
    }
}
