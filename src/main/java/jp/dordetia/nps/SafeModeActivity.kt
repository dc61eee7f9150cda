/*
 * Shows SafeModeFragment as the only content with the up button disabled. On back it pops any
 * fragment back-stack entry before finishing with RESULT_OK and no extras.
 */
package jp.dordetia.nps

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import jp.dordetia.nps.databinding.ActivitySafeModeBinding
import jp.dordetia.nps.fragment.SafeModeFragment

class SafeModeActivity : BaseActivity() {
    companion object

    private lateinit var binding: ActivitySafeModeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySafeModeBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        val fragment = SafeModeFragment.newInstance()
        // Runs on every onCreate, including recreation, so a restored fragment in R.id.content is
        // swapped for a new instance rather than doubled. The transaction is not added to the back
        // stack.
        supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commit()

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyDown(keyCode, event)
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Stays 0 unless entries are pushed after the initial replace; in that case back pops
            // one entry instead of finishing.
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            } else {
                val intent = Intent()
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        return false
    }
}
