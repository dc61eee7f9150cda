/*
 * Shows a full-screen dialog that lists map layer toggles, where each row reads and writes one
 * field of the `layerSetting` value taken from `PreferenceHelper`. Pressing the toolbar back
 * button is the only path in this class that stores that value back and notifies the hosting
 * activity. Which rows appear is fixed per instance by `MyEnvironment.isNps()`. Some rows are
 * flagged `needSubscribe`, and the adapter asks for the subscription state through a lambda over
 * `_subscribedCache`. While the fragment is resumed, a receiver listens for
 * `Billing.BILLING_ACTION` and refreshes the list when the reported status changes.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.adapter.LayerSettingListAdapter
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.databinding.FragmentLayerSettingDialogBinding
import jp.dordetia.nps.dto.LayerSetting
import jp.dordetia.nps.dto.LayerSettingListItem
import jp.dordetia.nps.helper.PreferenceHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LayerSettingDialogFragment : DialogFragment() {
    /**
     * Starts false, so until a billing broadcast arrives, the adapter's lambda reports not
     * subscribed. It is written only on the main thread, inside the receiver's coroutine.
     */
    var _subscribedCache = false
    private val _broadcastReceiver = MyBroadcastReceiver()
    /**
     * Empty at construction; `onCreateDialog` adds the billing action, and `onCreateDialog` runs
     * before `onResume` registers the receiver with this filter.
     */
    private var _intentFilter = IntentFilter()

    var layerSettingListAdapter: LayerSettingListAdapter? = null
    /**
     * This is a var because the receiver swaps in a freshly read value. The dataset lambdas read
     * this property through the fragment each time they run, so after a swap they act on the new
     * object.
     */
    var layerSetting = PreferenceHelper.layerSetting
    private lateinit var binding: FragmentLayerSettingDialogBinding
    /**
     * Built once when the instance is constructed. Each item gets a title, an icon, a description,
     * a getter lambda and a setter lambda over `layerSetting`. Subscription-gated layers use
     * `setX(value, true)` instead of plain property assignment.
     */
    private val dataset = if (MyEnvironment.isNps()) {
        arrayListOf(
            LayerSettingListItem(
                R.string.mypoint,
                R.drawable.layer_type_my_point,
                R.string.mypoint_description,
                { layerSetting.mypoint },
                { value -> layerSetting.mypoint = value })
            ,
            LayerSettingListItem(
                R.string.koukai_keikaku,
                R.drawable.layer_type_plan,
                R.string.koukai_keikaku_description,
                { layerSetting.kouroKeikaku },
                { value -> layerSetting.kouroKeikaku = value })
            ,
            LayerSettingListItem(
                R.string.koukai_kiroku,
                R.drawable.layer_type_route,
                R.string.koukai_kiroku_description,
                { layerSetting.koukaiKiroku },
                { value -> layerSetting.koukaiKiroku = value })
            ,
            LayerSettingListItem(
                R.string.tyouseki,
                R.drawable.layer_type_d_tide,
                R.string.tyouseki_description,
                { layerSetting.tyouseki() },
                { value -> layerSetting.setTyouseki(value, true) },
                needSubscribe = true)
            ,
            LayerSettingListItem(
                R.string.tyouryuu,
                R.drawable.layer_type_d_tidal,
                R.string.tyouryuu_description,
                { layerSetting.tyouryuu() },
                { value -> layerSetting.setTyouryuu(value, true) },
                needSubscribe = true)
            ,
            LayerSettingListItem(
                R.string.kaiteitikei,
                R.drawable.layer_type_b,
                R.string.kaiteitikei_description,
                { layerSetting.kaiteitikei() },
                { value ->
                    layerSetting.setKaiteitikei(value, true)

                    // The info dialog appears only when the layer is switched on; switching it off
                    // just stores the value.
                    if (value) {
                        AlertDialog.Builder(activity!!)
                            .setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.enable_kaiteitilei_dialog_message))
                            .setPositiveButton(
                                R.string.ok2
                            ) { _, _ -> }
                            .show()
                    }
                }, needSubscribe = true)
            ,
            LayerSettingListItem(
                R.string.kaiteitikei_suisinti,
                R.drawable.layer_type_bathymetry_depth_value,
                R.string.kaiteitikei_suisinti_description,
                { layerSetting.kaiteitikeiSuisinti },
                { value -> layerSetting.kaiteitikeiSuisinti = value },
                { layerSetting.kaiteitikei() })
            ,
            LayerSettingListItem(
                R.string.shougaibutu,
                R.drawable.layer_type_obstacle,
                R.string.shougaibutu_description,
                { layerSetting.shougaibutu },
                { value -> layerSetting.shougaibutu = value })
            ,
            LayerSettingListItem(
                R.string.kourokyoukai,
                R.drawable.layer_type_seaway_boundary,
                R.string.kourokyoukai_description,
                { layerSetting.kourokyoukai },
                { value -> layerSetting.kourokyoukai = value })
            ,
            LayerSettingListItem(
                R.string.byouhaku,
                R.drawable.layer_type_anchoring_point,
                R.string.byouhaku_description,
                { layerSetting.byouhaku },
                { value -> layerSetting.byouhaku = value })
            ,
            LayerSettingListItem(
                R.string.sisetu,
                R.drawable.layer_type_building_boundary,
                R.string.sisetu_description,
                { layerSetting.sisetu },
                { value -> layerSetting.sisetu = value })
            ,
            LayerSettingListItem(
                R.string.ryouguteiti,
                R.drawable.layer_type_stationary_fishing_equipment,
                R.string.ryouguteiti_description,
                { layerSetting.ryouguteiti },
                { value -> layerSetting.ryouguteiti = value })
            ,
            LayerSettingListItem(
                R.string.sizisuisin,
                R.drawable.layer_type_indication_depth_point,
                R.string.sizisuisin_description,
                { layerSetting.sizisuisin },
                { value -> layerSetting.sizisuisin = value })
            ,
            LayerSettingListItem(
                R.string.timei,
                R.drawable.layer_type_geographical_name,
                R.string.timei_description,
                { layerSetting.timei },
                { value -> layerSetting.timei = value })
            ,
            LayerSettingListItem(
                R.string.hasi_soudensen,
                R.drawable.layer_type_bridge,
                R.string.hasi_soudensen_description,
                { layerSetting.hasiSoudensen },
                { value -> layerSetting.hasiSoudensen = value })
            ,
            LayerSettingListItem(
                R.string.toudaimeishow,
                R.drawable.layer_type_lighthouse_name,
                R.string.toudaimeishow_description,
                { layerSetting.toudaimeishow },
                { value -> layerSetting.toudaimeishow = value })
            ,
            LayerSettingListItem(
                R.string.touryaku,
                R.drawable.layer_type_abridged_light_symbol,
                R.string.touryaku_description,
                { layerSetting.touryaku },
                { value -> layerSetting.touryaku = value })
            ,
            LayerSettingListItem(
                R.string.toudaimeiko,
                R.drawable.layer_type_lighthouse_visible_arc,
                R.string.toudaimeiko_description,
                { layerSetting.toudaimeiko },
                { value -> layerSetting.toudaimeiko = value })
            ,
            LayerSettingListItem(
                R.string.rikuzu,
                R.drawable.layer_type_land,
                R.string.rikuzu_description,
                { layerSetting.rikuzu },
                { value -> layerSetting.rikuzu = value })
        )
    } else {
        // The non-Nps list has three rows, and only `teisitu` is flagged `needSubscribe`.
        arrayListOf(
            LayerSettingListItem(
                R.string.mypoint,
                R.drawable.layer_type_my_point,
                R.string.mypoint_description,
                { layerSetting.mypoint },
                { value -> layerSetting.mypoint = value })
            ,
            LayerSettingListItem(
                R.string.koukai_kiroku,
                R.drawable.layer_type_route,
                R.string.koukai_kiroku_description,
                { layerSetting.koukaiKiroku },
                { value -> layerSetting.koukaiKiroku = value })
            ,
            LayerSettingListItem(
                R.string.teisitu,
                R.drawable.layer_type_teisitu,
                R.string.teisitu_description,
                { layerSetting.teisitu() },
                { value -> layerSetting.setTeisitu(value, true) },
                needSubscribe = true)
        )
    }

    /**
     * The hosting activity may implement this. It is called only from the toolbar back handler,
     * after the setting has been stored.
     */
    interface OnChangeLayerSettingListener {
        fun onChangeLayerSetting(layerSetting: LayerSetting)
    }

    /**
     * Inflates the binding into a plain `Dialog` with the `CustomDialog` style rather than using
     * an `AlertDialog`.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.CustomDialog)

        binding = FragmentLayerSettingDialogBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)
        binding.dialogHeader.toolbar.title = activity?.getString(R.string.layer_setting_dialog_title)
        // Called after `setContentView` so the window fills the screen in both directions.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        binding.dialogHeader.toolbar.setNavigationIcon(R.drawable.ic_back)
        // Stores `layerSetting` before calling the listener, so the listener and
        // `PreferenceHelper` hold the same value. If the activity does not implement the
        // interface, the handler still saves and dismisses.
        binding.dialogHeader.toolbar.setNavigationOnClickListener {
            PreferenceHelper.layerSetting = layerSetting
            val listener = activity
            if (listener is OnChangeLayerSettingListener) {
                listener.onChangeLayerSetting(layerSetting)
            }
            dialog.dismiss() }

        // `onResume` registers the receiver with this filter, so the action must already be in it
        // by then.
        _intentFilter.addAction(Billing.BILLING_ACTION)

        // Stops taps outside the dialog from closing it; a close that way would skip the back
        // handler's save.
        dialog.setCanceledOnTouchOutside(false)

        val itemDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        binding.recyclerView.addItemDecoration(itemDecoration)
        binding.recyclerView.layoutManager = LinearLayoutManager(activity)
        // Passes a lambda instead of the current boolean, so the adapter reads whatever
        // `_subscribedCache` holds each time it asks, including after the receiver changes it.
        layerSettingListAdapter = LayerSettingListAdapter(dataset, childFragmentManager) { _subscribedCache }
        binding.recyclerView.adapter = layerSettingListAdapter

        return dialog
    }

    /**
     * Only delegates to the superclass; no extra cleanup happens here.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in `onResume`, so the receiver is registered only between
        // resume and pause.
        context?.unregisterReceiver(_broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            // `RECEIVER_NOT_EXPORTED` lets the receiver take only broadcasts sent from within this
            // app.
            ContextCompat.registerReceiver(it, _broadcastReceiver, _intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        // Called after registration, so any `BILLING_ACTION` broadcast this check leads to can
        // reach the receiver.
        Billing.checkSubscribed()
    }

    /**
     * An inner class, so it can read and replace the fragment's `layerSetting`, `_subscribedCache`
     * and adapter.
     */
    inner class MyBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            if (intent.action == Billing.BILLING_ACTION) {
                // A missing extra yields false, which is treated the same as not subscribed.
                val billingStatus = intent.getBooleanExtra("billing_status", false)
                Log.d(LayerSettingDialogFragment::class.simpleName, "receive billing action billed = $billingStatus")
                // Moves to the main thread because the adapter must be notified there and the
                // cache is read during binding.
                GlobalScope.launch(Dispatchers.Main) {
                    // Re-reads the stored setting on every billing broadcast, even when the status
                    // is unchanged.
                    layerSetting = PreferenceHelper.layerSetting
                    // The list is redrawn only on a real change. For example, false followed by
                    // true updates the cache and notifies the adapter, while true followed by true
                    // does nothing more.
                    if (_subscribedCache != billingStatus) {
                        _subscribedCache = billingStatus
                        layerSettingListAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
