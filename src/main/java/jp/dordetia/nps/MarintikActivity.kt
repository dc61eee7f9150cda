package jp.dordetia.nps

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import jp.dordetia.nps.db.entity.Marintik
import jp.dordetia.nps.fragment.GpxDownloadDialogFragment
import jp.dordetia.nps.fragment.MarintikDetailFragment
import jp.dordetia.nps.fragment.MarintikFragment

/**
 * The Marintik route catalogue: the grid of routes, a route's detail and the download and import
 * of its GPX files. After an import the result is RESULT_OK, so the caller refreshes the map; a
 * plain exit leaves RESULT_CANCELED.
 */
class MarintikActivity :
    BaseActivity(), MarintikFragment.MarinetickFragmentListener,
    MarintikDetailFragment.MarintikDetailFragmentListener,
    GpxDownloadDialogFragment.GpxDownloadDialogFragmentListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_marintik)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // On recreation the FragmentManager restores the fragment already in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, MarintikFragment.newInstance())
                .commit()
        }
    }

    /**
     * Up mirrors the back key: it pops the detail back to the catalogue, or finishes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    finish()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyDown(keyCode, event)

        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    finish()
                }
            }
        }
        return false
    }

    /**
     * A route's detail goes on the back stack, so back or up returns to the catalogue.
     */
    override fun onClickRow(marintik: Marintik) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, MarintikDetailFragment.newInstance(marintik))
            .addToBackStack(MarintikDetailFragment::class.simpleName)
            .commit()
    }

    /**
     * The catalogue could not be loaded and none is stored: the alert has been closed, so the
     * screen ends.
     */
    override fun onNetworkError() {
        finish()
    }

    override fun cancelGpxImport() {
    }

    /**
     * Plans, records or my spots were imported: the caller reloads the map on return.
     */
    override fun gpxImported() {
        setResult(RESULT_OK, Intent())
    }
}
