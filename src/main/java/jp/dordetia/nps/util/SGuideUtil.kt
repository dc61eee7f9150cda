package jp.dordetia.nps.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import kotlin.concurrent.thread

/**
 * Sガイド（スポットの案内ページ画像）
 * The pages of a downloaded map area come as one zip per area (named like the area, "z_x_y") and
 * are kept as they are under filesDir/sguide; a page is read out of whichever zip holds it.
 */
class SGuideUtil {

    companion object {
        private const val SGUIDE_ZIP_URL = "https://sguide.example/gpxdl/sguide/%s.zip"

        private fun sguideDir(context: Context) = File(context.filesDir, "sguide")

        /**
         * エリアのSガイドZIPをダウンロードする。Blocks the calling thread. An area without pages
         * (the server answers 404) or a failed download gives false and keeps no file.
         */
        fun downloadSguideZip(context: Context, areaName: String): Boolean {
            val dir = sguideDir(context)
            dir.mkdirs()
            val zipFile = File(dir, "$areaName.zip")
            return try {
                FileUtil.downloadFileSync(SGUIDE_ZIP_URL.format(areaName), zipFile)
                true
            } catch (e: IOException) {
                Log.d(SGuideUtil::class.simpleName, "downloadSguideZip $areaName: ${e.message}")
                zipFile.delete()
                false
            }
        }

        fun deleteSguideZip(context: Context, areaName: String) {
            File(sguideDir(context), "$areaName.zip").delete()
        }

        fun deleteSguideZipAll(context: Context) {
            FileUtil.deleteDirectoryRecursive(sguideDir(context))
        }

        /**
         * Sガイド画像を読み込む。The page is decoded on a worker thread: onLoaded is called there,
         * onError on the main thread (it may touch views directly).
         */
        fun loadSguideImage(context: Context, fileName: String, onLoaded: (Bitmap) -> Unit, onError: () -> Unit) {
            val dir = sguideDir(context)
            thread(start = true) {
                val bitmap = try {
                    (dir.listFiles { f -> f.extension == "zip" } ?: arrayOf()).firstNotNullOfOrNull { file ->
                        ZipFile(file).use { zip ->
                            zip.getEntry(fileName)?.let { entry ->
                                zip.getInputStream(entry).use { BitmapFactory.decodeStream(it) }
                            }
                        }
                    }
                } catch (e: IOException) {
                    Log.d(SGuideUtil::class.simpleName, "loadSguideImage $fileName: ${e.message}")
                    null
                }
                if (bitmap != null) {
                    onLoaded(bitmap)
                } else {
                    Handler(Looper.getMainLooper()).post { onError() }
                }
            }
        }
    }
}
