/*
 * Room DAO for the exifs table: lists rows by id or by created_on range, looks one up by id, and
 * inserts, updates and deletes rows; reload empties the table and then inserts the given list.
 */
package jp.dordetia.nps.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery
import java.util.Date
import jp.dordetia.nps.db.entity.Exif

/*
 * Exif情報 DAO
 */
@Dao
interface ExifDao {

    @Query("SELECT * FROM exifs ORDER BY id ASC")
    fun getAll(): List<Exif>

    @RawQuery
    fun getAll(query: SupportSQLiteQuery): List<Exif>

    /**
     * BETWEEN includes both ends, so rows dated exactly fromDate or toDate are returned.
     */
    @Query("SELECT * FROM exifs WHERE created_on BETWEEN :fromDate AND :toDate ORDER BY created_on ASC")
    fun findByDateRange(fromDate: Date, toDate: Date): List<Exif>

    /**
     * Returns only the ids of rows outside the range; both ends count as inside.
     */
    @Query("SELECT id FROM exifs WHERE created_on NOT BETWEEN :fromDate AND :toDate ORDER BY created_on ASC")
    fun findByDateOutRange(fromDate: Date, toDate: Date): List<Long>

    @Query("SELECT * FROM exifs WHERE id = :id")
    fun findById(id: Int): Exif?

    @Insert
    fun insertAll(vararg exif: Exif)

    @Insert
    fun insertAll(exif: List<Exif>)

    @Insert
    fun insert(exif: Exif): Long

    @Delete
    fun delete(exif: Exif)

    @Delete
    fun delete(exif: List<Exif>)

    @Update
    fun update(exif: Exif)

    @Query("DELETE FROM exifs")
    fun deleteAll()

    fun reload(exif: List<Exif>) {
        deleteAll()
        insertAll(exif)
    }

}
