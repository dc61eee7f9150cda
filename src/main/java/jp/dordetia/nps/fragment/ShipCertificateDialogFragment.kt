/*
 * Builds a custom dialog that shows the expiry text from Billing, the current date and time, a
 * data version taken from the saved style JSON name, and the permit number. The stored permit
 * number is shown at once, and an OkHttp request then fetches the latest one, saves it and posts
 * the new text to the view through the handler. onCreateDialog adds Billing.UPDATE_EXPIRE_ACTION
 * to the intent filter, and onResume registers the receiver with that filter, so the filter is
 * filled before registration. The receiver is unregistered in onPause, and while registered it
 * refreshes the expiry text.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import jp.dordetia.nps.R
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.helper.PreferenceHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class ShipCertificateDialogFragment : DialogFragment() {
    /**
     * Handler() is bound to the Looper of the thread that constructs the fragment, and posts from
     * the network callback run there.
     */
    private val _handler = Handler()

    // 有効期限表示の自動更新のためのイベント受信の準備
    private val _broadcastReceiver = MyBroadcastReceiver()
    /**
     * Empty until onCreateDialog adds the expiry action, and it is then reused on every onResume
     * registration.
     */
    private var _intentFilter = IntentFilter()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity as Context
        val dialog = Dialog(context, R.style.CustomDialog)
        dialog.setContentView(R.layout.fragment_ship_certificate_dialog)
        dialog.findViewById<Toolbar>(R.id.toolbar).title =
            activity?.getText(R.string.ship_certificate_dialog_title)
        dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back)
        dialog.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dialog.dismiss() }

        // 有効期限表示の自動更新のためのイベント受信の準備
        _intentFilter.addAction(Billing.UPDATE_EXPIRE_ACTION)
        // 有効期限を設定
        dialog.findViewById<TextView>(R.id.expireText).text = Billing.purchaseExpireTextOne()

        // Shows the moment the dialog was built, for example "2024/03/05 14:07", and is not
        // refreshed afterwards.
        dialog.findViewById<TextView>(R.id.dateText).text =
            SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN).format(System.currentTimeMillis())

        // matchEntire must cover the whole name, so "style12.json" gives group 1 as "12", while
        // "v2a3.json" or "style.json" gives null and shows "---".
        val style = Regex("[^0-9]*([0-9]+)\\.json").matchEntire(PreferenceHelper.styleJsonName)
            ?.groupValues
        if (style != null && style.size >= 2) {
            dialog.findViewById<TextView>(R.id.versionText).text =
                getString(R.string.ship_certificate_data_version, style[1])
        }
        else {
            dialog.findViewById<TextView>(R.id.versionText).text = "---"
        }

        // 保存されている値を表示してから、最新のものを取りに行く
        dialog.findViewById<TextView>(R.id.permitText).text =
            getString(R.string.ship_certificate_permit, PreferenceHelper.shipCertificatePermitNumber)
        // The call is enqueued, so the dialog returns at once and the callbacks run later on an
        // OkHttp worker thread.
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("https://api.example/certificate/get_number?os=android")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d(ShipCertificateDialogFragment::class.simpleName, e.message ?: "")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read once into a string, because an OkHttp body can be consumed only
                // once.
                if (response.body != null) {
                    val body = response.body?.string() ?: ""
                    // A body that is not a JSON object is logged and then dropped, and the stored
                    // number stays as shown.
                    val json = try {
                        JSONObject(body)
                    } catch (e: JSONException) {
                        Log.d(ShipCertificateDialogFragment::class.simpleName, body)
                        return
                    }
                    // The permit number is saved and shown only when status is 1 and a "number"
                    // key is present; otherwise only the log line runs.
                    if (json.has("status") && json.getInt("status") == 1) {
                        if (json.has("number")) {
                            val newNumber = json.getString("number")
                            PreferenceHelper.shipCertificatePermitNumber = newNumber
                            // Views must be touched on the handler's thread and not on the worker
                            // thread, and the string comes from the dialog's context rather than
                            // from the fragment.
                            _handler.post {
                                dialog.findViewById<TextView>(R.id.permitText).text =
                                    dialog.context.getString(R.string.ship_certificate_permit, newNumber)
                            }
                        }
                    }
                    Log.d(ShipCertificateDialogFragment::class.simpleName, body)
                }
            }
        })
        // Only the toolbar's back icon or the back key closes the dialog.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    inner class MyBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent is ignored.
            intent ?: return

            when (intent.action) {
                Billing.UPDATE_EXPIRE_ACTION -> {
                    // The update is run on the main dispatcher, and because dialog is null once
                    // the fragment has no dialog, the safe calls then do nothing.
                    CoroutineScope(Dispatchers.Main).launch {
                        val expireText = dialog?.findViewById<TextView>(R.id.expireText)
                        expireText?.text = Billing.purchaseExpireTextOne()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // 有効期限表示の自動更新のためのイベント受信の登録を解除
        context?.unregisterReceiver(_broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()

        // 有効期限表示の自動更新のためのイベント受信の登録
        context?.let { ContextCompat.registerReceiver(it, _broadcastReceiver, _intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED) }
    }
}
