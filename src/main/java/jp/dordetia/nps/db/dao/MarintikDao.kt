/*
 * Room DAO for the Marintik table, with full reads in ascending id order, lookup by id,
 * caller-built raw queries, and insert, update and delete of single rows or lists.
 */
package jp.dordetia.nps.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery
import jp.dordetia.nps.db.entity.Marintik

@Dao
interface MarintikDao {

    @Query("SELECT * FROM Marintik ORDER BY id ASC")
    fun getAll(): List<Marintik>

    /**
     * The caller supplies the whole SQL statement, and its result columns must map onto Marintik.
     */
    @RawQuery
    fun getAll(query: SupportSQLiteQuery): List<Marintik>

    @Query("SELECT * FROM Marintik WHERE id = :id")
    fun findById(id: Int): Marintik?

    @Insert
    fun insertAll(vararg marintik: Marintik)

    @Insert
    fun insertAll(marintik: List<Marintik>)

    @Insert
    fun insert(marintik: Marintik): Long

    @Delete
    fun delete(marintik: Marintik)

    @Delete
    fun delete(marintik: List<Marintik>)

    @Update
    fun update(marintik: Marintik)

    @Query("DELETE FROM Marintik")
    fun deleteAll()

}
