/*
 * Room DAO for Plan rows, offering counts, full and visible-only listings, lookups by id list,
 * name or id, and insert, update, delete and visibility updates.
 */
package jp.dordetia.nps.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery
import jp.dordetia.nps.db.entity.Plan

/*
 * プラン DAO
 */
@Dao
interface PlanDao {

    @Query("SELECT COUNT(*) FROM Plan")
    fun getCount(): Int

    /**
     * All plans come newest id first, while getAllVisible returns only visible plans, oldest id
     * first.
     */
    @Query("SELECT * FROM Plan ORDER BY id DESC")
    fun getAll(): List<Plan>

    @RawQuery
    fun getAll(query: SupportSQLiteQuery): List<Plan>

    @Query("SELECT * FROM Plan WHERE visible = 1 ORDER BY id ASC")
    fun getAllVisible(): List<Plan>

    @Query("SELECT * FROM Plan WHERE id IN (:ids)")
    fun loadAllByIds(ids: IntArray): List<Plan>

    /**
     * If several plans share a name, only one row is returned; no match gives null.
     */
    @Query("SELECT * FROM Plan WHERE name = :name")
    fun findByName(name: String): Plan?

    @Query("SELECT * FROM Plan WHERE id = :id")
    fun findById(id: Int): Plan?

    @Insert
    fun insertAll(plans: List<Plan>)

    @Insert
    fun insertAll(vararg plans: Plan)

    /**
     * Returns nothing, so the id SQLite assigns is not reported to the caller.
     */
    @Insert
    fun insert(plan: Plan)

    @Delete
    fun delete(plans: List<Plan>)

    @Delete
    fun delete(plan: Plan)

    @Update
    fun update(plan: Plan)

    @Query("UPDATE Plan SET visible = :visible WHERE id IN (:ids)")
    fun updateVisible(visible: Boolean, ids: List<Int>)

    @Query("DELETE FROM Plan")
    fun deleteAll()
}
