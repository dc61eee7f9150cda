/*
 * Shows a login dialog that takes an ID and password, sends them to CorporateUtil.login off the
 * main thread, and reports the result to a CorporateLoginDialogFragmentListener host. A successful
 * login closes the dialog. A failed login keeps it open and shows a toast.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.FragmentCorporateLoginDialogBinding
import jp.dordetia.nps.dto.corporate.APIError
import jp.dordetia.nps.util.CorporateUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CorporateLoginDialogFragment: DialogFragment() {
    interface CorporateLoginDialogFragmentListener {
        fun corporateLoginCallback(success: Boolean, userToken: String?, expiredAt: Int?, error: APIError?)
    }

    companion object {
        fun newInstance(): CorporateLoginDialogFragment {
            return CorporateLoginDialogFragment()
        }
    }
    lateinit var binding: FragmentCorporateLoginDialogBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The parent fragment is preferred over the activity. If neither implements the interface
        // this is null, and the `?.` calls below silently skip the callback.
        val listener = (parentFragment as? CorporateLoginDialogFragmentListener) ?: (activity as? CorporateLoginDialogFragmentListener)
        val context = requireActivity()
        val dialog = Dialog(context, R.style.CustomDialog)
        binding = FragmentCorporateLoginDialogBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)

        binding.dialogHeader.toolbar.title = getString(R.string.corporate_login_dialog_title)
        // Sizes the window to the inflated layout instead of the style's default size.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        binding.dialogHeader.toolbar.setNavigationIcon(R.drawable.ic_back)
        binding.dialogHeader.toolbar.setNavigationOnClickListener {
            dialog.dismiss()
        }

        binding.cancelButton.setOnClickListener { dialog.dismiss() }

        binding.loginButton.setOnClickListener {
            // The field text is read on the Default dispatcher. The callback then moves to Main
            // because the listener, dismiss() and Toast all touch the UI.
            CoroutineScope(Dispatchers.Default).launch {
                val id = binding.idEditText.text.toString()
                val pass = binding.passwordEditText.text.toString()

                CorporateUtil.login(id, pass) { success, userToken, expiredAt, error ->
                    CoroutineScope(Dispatchers.Main).launch {
                        if (success) {
                            listener?.corporateLoginCallback(true, userToken, expiredAt, null)
                            dialog.dismiss()
                        } else {
                            listener?.corporateLoginCallback(false, null, null, error)
                            // requireActivity() throws if the fragment has been detached before
                            // the callback arrives. The catch stops that after the listener has
                            // already been told.
                            try {
                                // For example, message "Bad" with code 401 shows "Bad(code:401)".
                                // A null error, or code -1000, shows the fixed text instead.
                                if (error != null && error.code != -1000) {
                                    Toast.makeText(requireActivity(), "${error.message}(code:${error.code})", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(requireActivity(), "ログインできません", Toast.LENGTH_SHORT).show()
                                }
                            } catch (_: Exception){}
                        }
                    }
                }
            }

        }

        // Outside taps are ignored. The toolbar icon, Cancel, a successful login or system back
        // still close the dialog.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
