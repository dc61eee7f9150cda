package jp.dordetia.nps

import android.app.Application
import android.content.Context
import com.mapbox.mapboxsdk.Mapbox
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.helper.PreferenceHelper

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Preferences and databases are opened before any activity reads them.
        PreferenceHelper.setUp(this)
        MyDatabase.setUp(this)
        // The map SDK before any MapView; the styles come from the app's own tile server, so no
        // access token is needed.
        Mapbox.getInstance(this, null)
    }

    companion object {
        private lateinit var instance: MyApplication

        fun applicationContext(): Context = instance.applicationContext
    }
}
