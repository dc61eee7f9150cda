/*
 * Room DAO for recorded tracks in the Record table: besides listing, lookup and CRUD, it updates
 * single columns in place, setting visibility for all or some rows and the distance and end time
 * of one record.
 */
package jp.dordetia.nps.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery
import jp.dordetia.nps.db.entity.Record

/*
 * 記録 DAO
 */
@Dao
interface RecordDao {

    /**
     * Without an argument, every record is made visible.
     */
    @Query("UPDATE Record SET visible = :visible")
    fun updateAllVisible(visible: Boolean = true)

    @Query("SELECT COUNT(*) FROM Record")
    fun getCount(): Int

    /**
     * Sorted by startAt with the newest first, while getAllVisible sorts by id.
     */
    @Query("SELECT * FROM Record ORDER BY startAt DESC")
    fun getAll(): List<Record>

    @RawQuery
    fun getAll(query: SupportSQLiteQuery): List<Record>

    @Query("SELECT * FROM Record WHERE visible = 1 ORDER BY id ASC")
    fun getAllVisible(): List<Record>

    @Query("SELECT * FROM Record WHERE id IN (:ids)")
    fun loadAllByIds(ids: IntArray): List<Record>

    @Query("SELECT * FROM Record WHERE name = :name")
    fun findByName(name: String): Record?

    @Query("SELECT * FROM Record WHERE id = :id")
    fun findById(id: Int): Record?

    @Query("SELECT * FROM Record ORDER BY createdAt DESC LIMIT 1")
    fun findLast(): Record?

    @Insert
    fun insertAll(vararg records: Record)

    @Insert
    fun insert(record: Record): Long

    @Delete
    fun delete(records: List<Record>)

    @Delete
    fun delete(record: Record)

    @Update
    fun update(record: Record)

    @Query("UPDATE Record SET visible = :visible WHERE id IN (:ids)")
    fun updateVisible(visible: Boolean, ids: List<Int>)

    /**
     * Overwrites the stored distance, whereas sumDistance adds to it.
     */
    @Query("UPDATE Record SET distance = :distance WHERE id = :id")
    fun updateDistance(id: Int, distance: Float)

    /**
     * A null distance counts as 0: adding 1.5 to null stores 1.5, and adding 1.5 to 2.0 stores
     * 3.5; an unknown id changes no row.
     */
    @Query("UPDATE Record SET distance = IFNULL(distance, 0) + :distance WHERE id = :id")
    fun sumDistance(id: Int, distance: Float)

    /**
     * Sets only endAt of one record and leaves its other columns as they are.
     */
    @Query("UPDATE Record SET endAt = :time WHERE id = :id")
    fun updateEndDate(id: Int, time: Long)

    @Query("DELETE FROM Record")
    fun deleteAll()
}
