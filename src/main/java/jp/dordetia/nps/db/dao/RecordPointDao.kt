package jp.dordetia.nps.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import jp.dordetia.nps.db.entity.RecordPoint

/*
 * 記録ポイント DAO
 */
@Dao
interface RecordPointDao {

    @Query("SELECT COUNT(*) FROM RecordPoint WHERE recordId = :recordId")
    fun count(recordId: Int): Int

    /**
     * With afterId 0, all points of the record are returned; a larger value returns only points
     * with a later id. Results are in the order the points were recorded (by id).
     */
    @Query("SELECT * FROM RecordPoint WHERE recordId = :recordId AND id > :afterId ORDER BY id ASC")
    fun findByRecordId(recordId: Int, afterId: Int = 0): List<RecordPoint>

    /**
     * Same as findByRecordId, but skips points whose accuracy is null.
     */
    @Query("SELECT * FROM RecordPoint WHERE recordId = :recordId AND id > :afterId AND accuracy IS NOT NULL ORDER BY id ASC")
    fun findByRecordIdWithAccuracy(recordId: Int, afterId: Int = 0): List<RecordPoint>

    /**
     * Returns the earliest point that has an accuracy, or null if there is none.
     */
    @Query("SELECT * FROM RecordPoint WHERE recordId = :recordId AND accuracy IS NOT NULL ORDER BY createdAt ASC LIMIT 1")
    fun findFirstWithAccuracy(recordId: Int): RecordPoint?

    @Query("SELECT * FROM RecordPoint WHERE recordId = :recordId ORDER BY createdAt ASC LIMIT 1")
    fun findFirst(recordId: Int): RecordPoint?

    @Query("SELECT * FROM RecordPoint WHERE recordId = :recordId ORDER BY createdAt DESC LIMIT 1")
    fun findLast(recordId: Int): RecordPoint?

    @Insert
    fun insert(recordpoint: RecordPoint): Long

    @Insert
    fun insertAll(recordpoints: List<RecordPoint>)

    @Delete
    fun delete(recordpoint: RecordPoint)

    @Query("DELETE FROM RecordPoint")
    fun deleteAll()
}
