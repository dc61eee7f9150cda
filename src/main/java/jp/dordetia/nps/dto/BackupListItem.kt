/*
 * Describes one backup folder for the backup list screen. newInstance builds an item from a folder
 * whose name is an epoch-millisecond timestamp, reading an optional backup.json summary and the
 * folder's total size. The item can be passed between components as a Parcelable.
 */
package jp.dordetia.nps.dto

import android.os.Parcel
import android.os.Parcelable
import java.io.File
import java.util.Date
import jp.dordetia.nps.dto.backup.Backup
import jp.dordetia.nps.util.BackupUtil

/**
 * バックアップ一覧画面のリストアイテム
 */
data class BackupListItem(
    val backupDir             : File,         // フォルダ
    val backupSummary        :Backup?,      // バックアップの概要情報
    val fileSize             : Long,         // ファイルサイズ
    val backupDate           : Date         // バックアップ日時
) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BackupListItem> =
            object : Parcelable.Creator<BackupListItem> {

                override fun createFromParcel(source: Parcel): BackupListItem {
                    return BackupListItem(source)
                }

                override fun newArray(size: Int): Array<BackupListItem?> {
                    return arrayOfNulls(size)
                }
            }

        fun newInstance(backupDir: File): BackupListItem {
            // toLong throws NumberFormatException when the folder name is not all digits; a folder
            // named "1000" gives a Date 1000 ms after the epoch.
            val date = Date(backupDir.name.toLong()) // フォルダ名でバックアップ日を識別する
            val backupJson     = File(backupDir.path, "backup.json") // サマリー
            // A missing backup.json gives a null summary rather than an error.
            val backupSummary = if (backupJson.exists()) Backup.parseJson(backupJson) else null
            val fileSize       = BackupUtil.folderSize(backupDir)

            return BackupListItem(backupDir, backupSummary, fileSize, date)
        }
    }

    /**
     * Reads the fields in the same order writeToParcel writes them (path, summary, size, epoch
     * millis); changing one order without the other gives wrong values.
     */
    constructor(parcel: Parcel) : this(
        File(parcel.readString()),
        parcel.readParcelable<Backup>(Backup::class.java.classLoader),
        parcel.readLong(),
        Date(parcel.readLong())
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {

        dest.writeString(backupDir.path)
        dest.writeParcelable(backupSummary, flags)
        dest.writeLong(fileSize)
        dest.writeLong(backupDate.time)
    }
}
