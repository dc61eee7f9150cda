/*
 * Lets the user browse saved spots or one spot's details, and returns the choice to the launching
 * screen as an activity result. onCreate reads the position and ids from the launch intent. It
 * then shows either the list fragment or, after a background lookup, the detail fragment. Opening
 * a row pushes a detail page onto the back stack, so Up, Back and deletion pop that page before
 * they ever finish the activity.
 */
package jp.dordetia.nps

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.databinding.ActivityMySpotBinding
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.fragment.MySpotDetailFragment
import jp.dordetia.nps.fragment.MySpotFragment
import jp.dordetia.nps.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MySpotActivity :
    BaseActivity(), MySpotFragment.MyPointFragmentListener,
    MySpotDetailFragment.MyPointDetailFragmentListener {
    /**
     * Assigned first in onCreate; onConfigurationChanged reads it later.
     */
    private lateinit var binding: ActivityMySpotBinding

    /**
     * Position from the launch intent, handed unchanged to every fragment; missing extras give
     * 0.0, 0.0.
     */
    lateinit var currentLatLng: LatLng
    /**
     * -1 means no spot is being navigated to; forwarded to each detail fragment this activity
     * creates.
     */
    var _navigationingMySpotId: Int = -1

    companion object {
        /**
         * Keys ending in RESULT_KEY label extras on the result Intent; the others label extras
         * read from the launch Intent.
         */
        const val CREATE_NEW_RESULT_KEY = "CREATE_NEW_SPOT"
        const val MY_SPOT_ID_RESULT_KEY = "SPOT_ID"

        const val LATITUDE_KEY = "LATITUDE"
        const val LONGITUDE_KEY = "LONGITUDE"
        const val MY_SPOT_ID_KEY = "MY_SPOT_ID"
        const val NAVIGATIONING_MY_SPOT_ID_KEY = "NAVIGATIONING_MY_SPOT_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMySpotBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        _navigationingMySpotId = intent.getIntExtra(NAVIGATIONING_MY_SPOT_ID_KEY, -1)

        currentLatLng = LatLng(
            intent.getDoubleExtra(LATITUDE_KEY, 0.0),
            intent.getDoubleExtra(LONGITUDE_KEY, 0.0)
        )

        val myPointId = intent.getIntExtra(MY_SPOT_ID_KEY, -1)

        // Runs only on first creation: after recreation the fragment manager restores the fragment
        // already in the container, and adding one here would place a second on top.
        if (savedInstanceState == null) {
            // With no id the list is shown; a given id opens that spot's detail directly, without
            // a back stack entry, so Back from it finishes the activity.
            if (myPointId == -1) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.container, MySpotFragment.newInstance(currentLatLng))
                    .commit()
            } else {
                // The cache lookup runs in a coroutine off the main thread; only the fragment
                // transaction switches back to Dispatchers.Main.
                GlobalScope.launch {
                    val spot = EntityCache.findMySpot(myPointId)

                    withContext(Dispatchers.Main) {
                        supportFragmentManager.beginTransaction()
                            .add(
                                R.id.container,
                                MySpotDetailFragment.newInstance(
                                    spot!!,
                                    currentLatLng,
                                    _navigationingMySpotId
                                )
                            )
                            .commit()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Same rule as Back in onKeyDown: pop a pushed detail page, else finish with RESULT_OK
            // and an Intent carrying neither result key.
            android.R.id.home -> {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    setResult(RESULT_OK, Intent())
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
                    setResult(RESULT_OK, Intent())
                    finish()
                }
            }
        }
        return false
    }

    /**
     * The caller receives only CREATE_NEW_RESULT_KEY set to true; no spot is created here.
     */
    override fun onClickNew() {
        val resultData = Intent()
        resultData.putExtra(CREATE_NEW_RESULT_KEY, true)
        setResult(RESULT_OK, resultData)
        finish()
    }

    override fun onClickSpotLocationButton(mySpot: MySpot) {
        val resultData = Intent()
        resultData.putExtra(MY_SPOT_ID_RESULT_KEY, mySpot.id)
        setResult(RESULT_OK, resultData)
        finish()
    }

    override fun onClickRow(mySpot: MySpot) {
        // Uses replace plus addToBackStack so that popping this entry brings the list back instead
        // of finishing.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.container,
                MySpotDetailFragment.newInstance(mySpot, currentLatLng, _navigationingMySpotId)
            )
            .addToBackStack(MySpotDetailFragment::class.simpleName)
            .commit()
    }

    /**
     * If the detail page was pushed from the list, return to the list; if it was opened directly
     * by id, finish with an empty RESULT_OK.
     */
    override fun myPointDeleted() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            setResult(RESULT_OK, Intent())
            finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Util.updateToolbar(binding.toolbar)
    }
}
