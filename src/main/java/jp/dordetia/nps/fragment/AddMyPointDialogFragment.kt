/*
 * Shows a dialog that names and saves a point at a given latitude and longitude. newInstance puts
 * the LatLng in the arguments, and onCreateDialog reads it back, inflates the layout and wires up
 * the buttons. Save builds a MySpot and uses a date-formatted name if the field is empty. It then
 * inserts the spot through EntityCache on a background coroutine and, on the main thread, tells
 * the hosting activity and dismisses the dialog.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mapbox.mapboxsdk.geometry.LatLng
import java.text.SimpleDateFormat
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.FragmentAddMyspotDialogBinding
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class AddMyPointDialogFragment : DialogFragment() {
    /**
     * The hosting activity implements this to hear that a point was added.
     */
    interface OnChangeMyPointListener {
        fun addNewMyPoint()
    }

    /**
     * Set from the arguments in onCreateDialog and dereferenced with !! on save, so the fragment
     * must be built through newInstance.
     */
    private var _latlng: LatLng? = null
    private lateinit var binding: FragmentAddMyspotDialogBinding

    companion object {
        fun newInstance(latlng: LatLng): AddMyPointDialogFragment {
            val fragment = AddMyPointDialogFragment()
            val bundle = Bundle().apply {
                putParcelable(BUNDLE_KEY_LATLNG, latlng)
            }
            fragment.arguments = bundle

            return fragment
        }

        const val BUNDLE_KEY_LATLNG = "BUNDLE_KEY_LATLNG"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _latlng = arguments?.getParcelable(BUNDLE_KEY_LATLNG)

        val dialog = Dialog(this.activity as Context, R.style.CustomDialog)
        binding = FragmentAddMyspotDialogBinding.inflate(layoutInflater)

        dialog.setContentView(binding.root)
        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false)

        binding.saveButton.setOnClickListener {
            val mypoint = MySpot(
                null,
                name = binding.mypointNameEditText.text.toString(),
                latitude = _latlng!!.latitude,
                longitude = _latlng!!.longitude
            )
            if (mypoint.name.isEmpty()) {
                // Formats the spot's createdAt with the pattern from the string resource.
                val dformat = SimpleDateFormat(getString(R.string.default_mypoint_title_format))
                mypoint.name = dformat.format(mypoint.createdAt)
            }

            // runBlocking returns right after launch, because a GlobalScope job is not its child,
            // so the click handler does not wait for the insert and the work is not tied to this
            // fragment.
            runBlocking {
                GlobalScope.launch {
                    EntityCache.insertMySpot(mypoint)
                    // The listener and the dismiss touch views, so they run on the main thread;
                    // activities without the listener are not told.
                    withContext(Dispatchers.Main) {
                        (activity as? OnChangeMyPointListener)?.addNewMyPoint()
                        dialog.dismiss()
                    }
                }
            }
        }

        binding.cancelButton.setOnClickListener {
            dialog.dismiss()
        }

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }
}
