/*
 * Room DAO for Spot rows: full listing by ascending id, caller-built raw queries, lookup by id,
 * bulk insert, update, delete and clearing the table.
 */
package jp.dordetia.nps.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery
import jp.dordetia.nps.db.entity.Spot

/*
 * スポット DAO
 */
@Dao
interface SpotDao {

    @Query("SELECT * FROM Spot ORDER BY id ASC")
    fun getAll(): List<Spot>

    @RawQuery
    fun getAll(query: SupportSQLiteQuery): List<Spot>

    @Query("SELECT * FROM Spot WHERE id = :id")
    fun findById(id: Int): Spot?

    @Insert
    fun insertAll(spot: List<Spot>)

    /**
     * Rows are matched by primary key, and entities not in the table are ignored.
     */
    @Delete
    fun delete(spots: List<Spot>)

    @Delete
    fun delete(spot: Spot)

    @Update
    fun update(spot: Spot)

    @Query("DELETE FROM Spot")
    fun deleteAll()

}
