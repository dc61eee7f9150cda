/*
 * Shows a plan introduction dialog whose text is filled in when Billing.getProductDetails calls
 * back. The callback switches to the main thread and puts three values into an HTML string
 * resource: the app name, a formatted price and a manual link. The dialog cannot be closed by
 * touching outside it, only by the OK button.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import jp.dordetia.nps.R
import jp.dordetia.nps.billing.Billing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PlanIntroductionDialogFragment : DialogFragment() {
    companion object {
        fun newInstance(): PlanIntroductionDialogFragment {
            return PlanIntroductionDialogFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity as Context, R.style.CustomDialog)
        dialog.setContentView(R.layout.fragment_plan_introduction_dialog)
        dialog.setCanceledOnTouchOutside(false)
        // The text view is updated only inside this callback, so the dialog is returned and shown
        // before the price text is set.
        Billing.getProductDetails { productDetails ->
            GlobalScope.launch(Dispatchers.Main) {
                // Stops if the fragment is detached, because getString needs an attached fragment
                // and throws otherwise.
                if (!isAdded) return@launch
                val introductionText = HtmlCompat.fromHtml(
                    getString(R.string.plan_introduction_text
                        , getString(R.string.app_name)
                        , productDetails?.let {
                            // Takes the first pricing phase of the first subscription offer. If
                            // productDetails or any step of the chain is null, the price argument
                            // becomes an empty string.
                            it.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(
                                0
                            )?.formattedPrice
                        } ?: ""
                        , "https://info.example/manual_android/1-99_inlink.html")
                    , HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                dialog.findViewById<TextView>(R.id.planIntroductionText).text = introductionText
                // LinkMovementMethod makes the anchor in the parsed HTML clickable.
                dialog.findViewById<TextView>(R.id.planIntroductionText).movementMethod =
                    LinkMovementMethod.getInstance()
            }
        }

        dialog.findViewById<Button>(R.id.okButton).setOnClickListener {
            dialog.dismiss()
        }

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

}
