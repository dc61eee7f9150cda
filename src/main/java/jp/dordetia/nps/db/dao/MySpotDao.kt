/*
 * Room DAO for MySpot rows, used by EntityCache to load and change spots; besides plain CRUD it
 * counts rows, filters on the visible flag and switches that flag for a set of ids in one
 * statement.
 */
package jp.dordetia.nps.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery
import jp.dordetia.nps.db.entity.MySpot

/*
 * マイスポット DAO
 */
@Dao
interface MySpotDao {

    @Query("SELECT COUNT(*) FROM MySpot")
    fun getCount(): Int

    @Query("SELECT * FROM MySpot ORDER BY id DESC")
    fun getAll(): List<MySpot>

    @RawQuery
    fun getAll(query: SupportSQLiteQuery): List<MySpot>

    @Query("SELECT * FROM MySpot WHERE visible = 1 ORDER BY id ASC")
    fun getAllVisible(): List<MySpot>

    @Query("SELECT * FROM MySpot WHERE id IN (:ids)")
    fun loadAllByIds(ids: IntArray): List<MySpot>

    @Query("SELECT * FROM MySpot WHERE name = :name")
    fun findByName(name: String): MySpot?

    @Query("SELECT * FROM MySpot WHERE id = :id")
    fun findById(id: Int): MySpot?

    @Insert
    fun insertAll(mySpots: List<MySpot>)

    @Insert
    fun insert(mySpot: MySpot): Long

    @Delete
    fun delete(mySpots: List<MySpot>)

    @Delete
    fun delete(mySpot: MySpot)

    @Update
    fun update(mySpot: MySpot)

    /**
     * Room binds visible as 1 or 0, which matches the visible = 1 filter of getAllVisible;
     * EntityCache sends at most 100 ids per call.
     */
    @Query("UPDATE MySpot SET visible = :visible WHERE id IN (:ids)")
    fun updateVisible(visible: Boolean, ids: List<Int>)

    @Query("DELETE FROM MySpot")
    fun deleteAll()
}
