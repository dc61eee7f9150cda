/*
 * Room DAO for MarintikGpx rows, where getAll lists every row by descending id and findByRouteId
 * returns only the rows of one routeId in ascending id order.
 */
package jp.dordetia.nps.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery
import jp.dordetia.nps.db.entity.MarintikGpx

@Dao
interface MarintikGpxDao {

    @Query("SELECT * FROM MarintikGpx ORDER BY id DESC")
    fun getAll(): List<MarintikGpx>

    @RawQuery
    fun getAll(query: SupportSQLiteQuery): List<MarintikGpx>

    /**
     * An unknown routeId gives an empty list rather than null.
     */
    @Query("SELECT * FROM MarintikGpx WHERE routeId = :routeId ORDER BY id ASC")
    fun findByRouteId(routeId: Int): List<MarintikGpx>

    @Query("SELECT * FROM MarintikGpx WHERE id = :id")
    fun findById(id: Int): MarintikGpx?

    @Insert
    fun insertAll(vararg marintikgpx: MarintikGpx)

    @Insert
    fun insertAll(marintikgpx: List<MarintikGpx>)

    /**
     * Returns the row id that SQLite assigned to the new row.
     */
    @Insert
    fun insert(marintikgpx: MarintikGpx): Long

    @Delete
    fun delete(marintikgpx: MarintikGpx)

    @Delete
    fun delete(marintikgpx: List<MarintikGpx>)

    @Update
    fun update(marintikgpx: MarintikGpx)

    @Query("DELETE FROM MarintikGpx")
    fun deleteAll()

}
