package jp.dordetia.nps.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * FileUtil
 */
class FileUtil {

    companion object {

        /**
         * ディレクトリ配下にあるファイルを再帰的に削除する。
         *
         * @param directory ディレクトリ
         */
        fun deleteDirectoryRecursive(directory: File) {
            // Missing paths and plain files are skipped; deleteRecursively also removes the
            // directory itself, not only its contents.
            if (directory.exists() && directory.isDirectory) {
                directory.deleteRecursively()
            }
        }

        /**
         * Uriからファイルに変換する。
         *
         * @param context コンテキスト
         * @param uri Uri
         * @param toFile 変換先File
         */
        fun copyUriTo(context: Context, uri: Uri, toFile: File) : Boolean {
            // The target file is opened before the source. Returns false when the resolver gives
            // no stream or an IOException occurs.
            val out = FileOutputStream(toFile)
            try {
                val buf = ByteArray(1024)
                var len: Int
                // Copies in 1 KiB chunks until read returns -1.
                context.contentResolver.openInputStream(uri)?.use { fileInputStream ->
                    while (fileInputStream.read(buf).also { len = it } >= 0) {
                        out.write(buf, 0, len)
                    }
                } ?: return false
                out.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
                return false
            }
            return true
        }

        /**
         * Uriからファイル名を取得する。
         *
         * @param context コンテキスト
         * @param uri Uri
         * @return ファイル名
         */
        fun getFileNameFromUri(context: Context, uri: Uri?): String? {
            uri ?: return null
            var result: String? = null
            // Only content and file schemes yield a name. Other schemes, a null cursor or an empty
            // cursor return null.
            if (uri.scheme == "content") {
                val cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                cursor?.let {
                    if (it.moveToFirst()) {
                        // Throws if the provider's cursor has no DISPLAY_NAME column.
                        result = it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                    }
                    it.close()
                }
            } else if (uri.scheme == "file") {
                result = File(uri.path).name
            }
            return result
        }

        /**
         * UTF-8の文字コードのInputStreamからBOMを削除して返す。
         *
         * @param is 入力ストリーム
         * @param charSet 文字コード
         * @return BOM削除後のInputStream
         */
        @Throws(Exception::class)
        fun skipUTF8BOM(`is`: InputStream, charSet: String): InputStream {
            var inStream = `is`
            // The charset name is compared case-insensitively; any charset other than UTF-8
            // returns the stream unchanged.
            when (charSet.uppercase()) {
                "UTF-8" -> {
                    // mark/reset must be supported to rewind after peeking, so the returned stream
                    // may be a new wrapper rather than the one passed in.
                    if (!inStream.markSupported()) {
                        // カレントの初期状態はsupportされない。（必要に応じてbuffered streamへ切り替えて、サポートさせる）
                        inStream = BufferedInputStream(inStream)
                    }
                    // A read limit of 3 keeps the peeked bytes available for reset.
                    inStream.mark(3)

                    // 最大先頭3バイトを読み込み
                    if (inStream.available() >= 3) {
                        val byteBuffer = byteArrayOf(0, 0, 0)
                        // EF BB BF is the UTF-8 BOM. On a match the three bytes stay consumed.
                        // Otherwise reset rewinds the stream. When available() reports fewer than
                        // three bytes, nothing is read or skipped.
                        inStream.read(byteBuffer, 0, 3)
                        // 先頭３バイトが、指定のbyte列でない場合は(つまり、BOMでないデータも同じ)、更にその３バイトを用いるため、カレンとファイルストリームの位置を戻す
                        if (byteBuffer[0] != 0xEF.toByte() || byteBuffer[1] != 0xBB.toByte()
                            || byteBuffer[2] != 0xBF.toByte()
                        ) {
                            inStream.reset()
                        }
                    }
                }
            }
            return inStream
        }

        @Throws(IOException::class)
        fun downloadFileSync(url: String, outFile: File) {
            // OkHttpClientのインスタンス生成
            val client = OkHttpClient()

            // リクエストの生成
            val request = Request.Builder()
                .url(url)
                .build()

            // リクエストの実行
            val response = client.newCall(request).execute()
            // Non-2xx responses throw before outFile is created or touched.
            if (!response.isSuccessful) {
                throw IOException("Failed to download file: $response")
            }

            // ローカルにファイルを保存
            val fos = FileOutputStream(outFile)
            // bytes() loads the whole body into memory before writing it out.
            fos.write(response.body!!.bytes())
            fos.close()
        }
    }
}
