/*
 * Declares the main Room database: four entity tables at schema version 5, with the converters
 * listed below applied to every entity and DAO so that fields of types such as Uri, Date, LatLng,
 * lists and the map enums can be stored as plain columns. Room generates the implementation,
 * MyDatabase.setUp builds it, and MIGRATION_1_2 through MIGRATION_4_5 bring older files up to this
 * version.
 */
package jp.dordetia.nps.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import jp.dordetia.nps.db.converter.DateConverter
import jp.dordetia.nps.db.converter.LatLngConverter
import jp.dordetia.nps.db.converter.LatLngListConverter
import jp.dordetia.nps.db.converter.LineTypeConverter
import jp.dordetia.nps.db.converter.MyColorConverter
import jp.dordetia.nps.db.converter.MyPointIconConverter
import jp.dordetia.nps.db.converter.StringListConverter
import jp.dordetia.nps.db.converter.UriConverter
import jp.dordetia.nps.db.dao.MySpotDao
import jp.dordetia.nps.db.dao.PlanDao
import jp.dordetia.nps.db.dao.RecordDao
import jp.dordetia.nps.db.dao.RecordPointDao
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.RecordPoint

/**
 * The version must equal the last migration target, 5. The builder sets no destructive fallback,
 * so Room refuses to open a file it has no migration path for.
 */
@Database(
    entities = [MySpot::class, Record::class, RecordPoint::class, Plan::class],
    version = 5
)
@TypeConverters(
    value = [
        UriConverter::class,
        DateConverter::class,
        LatLngConverter::class,
        LatLngListConverter::class,
        MyPointIconConverter::class,
        MyColorConverter::class,
        LineTypeConverter::class,
        StringListConverter::class
    ]
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun mySpotDao(): MySpotDao
    abstract fun recordDao(): RecordDao
    abstract fun recordPointDao(): RecordPointDao
    abstract fun planDao(): PlanDao
}
