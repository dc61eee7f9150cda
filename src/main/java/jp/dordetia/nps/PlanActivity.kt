/*
 * Shows the plan list or one plan's details, and hands the user's pick back to the launcher as an
 * activity result. The result takes one of four shapes: empty, create-new, a plan id, or a plan id
 * with an edit-line flag. onCreate picks the first fragment from the launch intent, loading a plan
 * from the database off the main thread when an id is given. Rows push a detail page onto the back
 * stack, and Up, Back and deletion pop that page before finishing.
 */
package jp.dordetia.nps

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.databinding.ActivityPlanBinding
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.fragment.PlanDetailFragment
import jp.dordetia.nps.fragment.PlanFragment
import jp.dordetia.nps.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlanActivity :
    BaseActivity(), PlanFragment.PlanFragmentListener,
    PlanDetailFragment.PlanDetailFragmentListener {
    private lateinit var binding: ActivityPlanBinding

    /**
     * Position from the launch intent (0.0, 0.0 if absent), passed to both fragments.
     */
    lateinit var currentLatLng: LatLng
    /**
     * Id of the plan under navigation, -1 if none; only the detail fragment receives it.
     */
    var _navigationingPlanId: Int = -1

    companion object {
        const val CREATE_NEW_RESULT_KEY = "CREATE_NEW_PLAN"
        /**
         * Holds the same "PLAN_ID" string as PLAN_ID_KEY, but PLAN_ID_KEY is read from the launch
         * Intent and this key is written to the result Intent.
         */
        const val PLAN_ID_RESULT_KEY = "PLAN_ID"
        const val PLAN_EDIT_LINE_RESULT_KEY = "PLAN_EDIT_LINE_RESULT_KEY"

        const val LATITUDE_KEY = "LATITUDE"
        const val LONGITUDE_KEY = "LONGITUDE"
        const val PLAN_ID_KEY = "PLAN_ID"
        const val NAVIGATIONING_PLAN_ID_KEY = "NAVIGATIONING_PLAN_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPlanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        _navigationingPlanId = intent.getIntExtra(NAVIGATIONING_PLAN_ID_KEY, -1)

        currentLatLng = LatLng(
            intent.getDoubleExtra(LATITUDE_KEY, 0.0),
            intent.getDoubleExtra(LONGITUDE_KEY, 0.0)
        )

        val planId = intent.getIntExtra(PLAN_ID_KEY, -1)

        // Skipped when restoring state, since the fragment manager then re-creates the fragment
        // that was in the container.
        if (savedInstanceState == null) {
            // -1, the default for a missing id, selects the list; otherwise the detail page is
            // added as the root, with no back stack entry.
            if (planId == -1) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.container, PlanFragment.newInstance(currentLatLng))
                    .commit()
            } else {
                // The DAO query runs inside a coroutine away from the main thread, and only the
                // fragment transaction returns to Dispatchers.Main.
                GlobalScope.launch {
                    val plan = MyDatabase.db.planDao().findById(planId)


                    withContext(Dispatchers.Main) {
                        supportFragmentManager.beginTransaction()
                            .add(
                                R.id.container,
                                PlanDetailFragment.newInstance(
                                    plan!!,
                                    currentLatLng,
                                    _navigationingPlanId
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

    /**
     * Back pops a pushed detail page or finishes with RESULT_OK and an extras-free Intent; false
     * is returned for every key.
     */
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

    override fun onClickNew() {
        val resultData = Intent()
        resultData.putExtra(CREATE_NEW_RESULT_KEY, true)
        setResult(RESULT_OK, resultData)
        finish()
    }

    /**
     * The result carries only the plan id under PLAN_ID_RESULT_KEY.
     */
    override fun onClickPlanLocationButton(plan: Plan) {
        val resultData = Intent()
        resultData.putExtra(PLAN_ID_RESULT_KEY, plan.id)
        setResult(RESULT_OK, resultData)
        finish()
    }

    override fun onClickRow(plan: Plan) {
        // Added to the back stack, so Back or planDeleted pops to the list rather than ending the
        // activity.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.container,
                PlanDetailFragment.newInstance(
                    plan,
                    currentLatLng,
                    _navigationingPlanId
                )
            )
            .addToBackStack(PlanDetailFragment::class.simpleName)
            .commit()
    }

    /**
     * A detail page reached from the list pops back to it; one opened directly by id has nothing
     * beneath it, so the activity finishes.
     */
    override fun planDeleted() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            setResult(RESULT_OK, Intent())
            finish()
        }
    }

    /**
     * Sets both extras, so this result differs from onClickPlanLocationButton's only by
     * PLAN_EDIT_LINE_RESULT_KEY being true.
     */
    override fun editPlanLine(plan: Plan) {
        val resultData = Intent()
        resultData.putExtra(PLAN_EDIT_LINE_RESULT_KEY, true)
        resultData.putExtra(PLAN_ID_RESULT_KEY, plan.id)
        setResult(RESULT_OK, resultData)
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Util.updateToolbar(binding.toolbar)
    }
}
