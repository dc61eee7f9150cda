/*
 * Exports the app's spots, plans and records as GPX 1.1 files for sharing, and reads GPX back to
 * count or import those same three kinds. For export, a jpx GPX model is written to a file under
 * the cache gpx directory. That file is then re-parsed as a DOM to append the custom extensions
 * elements and to wrap name and cmt text in CDATA, and is handed out through a FileProvider URI in
 * a send intent. For import, a single pull-parser loop watches for wpt, rte and trk start tags and
 * hands the parser to a matching parse function, which consumes events up to its own end tag
 * before the loop resumes. The cache gpx directory is shared state: each share function and the
 * download function wipe it before writing, so files from an earlier call are removed.
 */
package jp.dordetia.nps.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.util.Xml
import androidx.core.content.FileProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import io.jenetics.jpx.GPX
import io.jenetics.jpx.Metadata
import io.jenetics.jpx.Route
import io.jenetics.jpx.Track
import io.jenetics.jpx.WayPoint
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringWriter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MarintikGpx
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.RecordPoint
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.map.MySpotIcon
import org.w3c.dom.NodeList
import org.xmlpull.v1.XmlPullParser

class GpxUtil {
    companion object {
        /**
         * Subdirectory of cacheDir that holds every exported and downloaded GPX file. File(parent,
         * child) joins the leading slash as a child path, so this resolves inside the cache
         * directory.
         */
        private const val GPX_DIR = "/gpx"

        /**
         * Deletes the whole directory, not just its files, so every writer afterwards has to
         * recreate it with mkdirs before creating a file.
         */
        fun clearCacheGpxFiles(context: Context) {
            val dir = File(context.cacheDir, GPX_DIR)
            FileUtil.deleteDirectoryRecursive(dir)
        }

        /**
         * Tries four patterns in a fixed order and returns the first result that parses. A time
         * with Z or a numeric offset such as +09:00 is read in that zone, one with neither as UTC.
         * Null means no pattern matched; callers treat that as an error.
         */
        private fun parseTime(dateStr: String): Date? {
            // The 'Z' in this pattern is a quoted literal, not a zone field, so the UTC zone must
            // be set here. Without it the time would be read in the device's zone. This is the
            // same format that the share functions write, so exported times read back through this
            // first pattern.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // For this pattern and the next, XXX reads the offset from the text itself. For
            // "2020-01-11T22:31:28.427+09:00" the result is 13:31:28.427 UTC.
            val simpleDateFormat2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val simpleDateFormat3 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // The zone set here decides how a timestamp without an offset is read.
            // "2020-01-11T22:31:28" becomes 22:31:28 UTC, not device-local time.
            val simpleDateFormat4 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // Order matters because DateFormat.parse ignores trailing text. For
            // "2020-01-11T22:31:28.427Z" the first pattern fails at '.', and the second keeps the
            // 427 ms. The zoneless pattern runs last, since it would accept the prefix of any of
            // these and drop the milliseconds and the offset.
            val date = try {
                simpleDateFormat.parse(dateStr)
            } catch (e: ParseException) {
                try {
                    simpleDateFormat2.parse(dateStr)
                } catch (e: ParseException) {
                    try {
                        simpleDateFormat3.parse(dateStr)
                    } catch (e: ParseException) {
                        try {
                            simpleDateFormat4.parse(dateStr)
                        } catch (e: ParseException) {
                            null
                        }
                    }
                }
            }
            return date
        }

        /**
         * Rewrites the file in place. Every element selected by the XPath expression has its
         * direct name and cmt children turned into a single CDATA section. Only direct children
         * are touched, so a name nested deeper, such as inside a route point, keeps its escaped
         * text.
         */
        private fun encloseInCdata(expression: String, file: File) {
            val documentBuilderFactory = DocumentBuilderFactory.newInstance()
            val documentBuilder = documentBuilderFactory.newDocumentBuilder()
            // Reads the file that GPX.write or a prior DOM pass has just produced, so callers must
            // finish writing before calling this.
            val document = documentBuilder.parse(file)
            val xpath = XPathFactory.newInstance().newXPath()
            val wayPoints = xpath.evaluate(expression, document, XPathConstants.NODESET) as NodeList
            val size = wayPoints.length
            for (i in 0 until size) {
                val elements = wayPoints.item(i).childNodes
                val elementsLength = elements.length
                for (j in 0 until elementsLength) {
                    val element = elements.item(j)
                    // Example: <name>a&lt;b</name> has textContent "a<b" and is rewritten as
                    // <name><![CDATA[a<b]]></name>.
                    if (element.nodeName == "name" || element.nodeName == "cmt") {
                        val cDATASection = document.createCDATASection(element.textContent)
                        // Setting textContent to null removes the existing text children first.
                        // Without this step the CDATA would be appended after the old escaped text
                        // and the value would appear twice.
                        element.textContent = null
                        element.appendChild(cDATASection)
                    }
                }
            }
            // The whole document is serialized to a string and then overwrites the file, so the
            // output replaces the file rather than being appended to it.
            val writer = StringWriter()
            val transformer = TransformerFactory.newInstance().newTransformer()
            transformer.transform(DOMSource(document), StreamResult(writer))
            file.writeText(writer.toString())
        }

        fun myPointShareIntent(context: Context, mySpot: MySpot): Intent {
            return myPointShareIntent(context, listOf(mySpot))
        }

        /**
         * Writes all the spots into one file as waypoints and returns an ACTION_SEND intent
         * carrying that single file. An empty list still produces a file that contains only
         * metadata.
         */
        fun myPointShareIntent(context: Context, mySpotList: List<MySpot>): Intent {
            clearCacheGpxFiles(context)
            // The creator attribute is the package name, a space and versionName. getPackageInfo
            // is asked about this app's own package.
            val gpxBuilder = GPX.builder().creator(
                "${context.packageName} ${context.packageManager.getPackageInfo(context.packageName, 0).versionName}"
            ).apply {
                metadata(
                    Metadata.builder()
                        .author(context.getString(R.string.app_name))
                        .time(Date().time)
                        .build()
                )
                for (mySpot in mySpotList) {
                    // sym packs the icon text value and the color string as "icon,color".
                    // parseMyPoint splits on commas and reads the first two parts back, so neither
                    // part may contain a comma.
                    addWayPoint(
                        WayPoint.builder()
                            .time(mySpot.createdAt.time)
                            .name(mySpot.name)
                            .cmt(mySpot.memo)
                            .sym("${mySpot.icon.getTextValue()},${mySpot.colorString(context)}")
                            .build(mySpot.latitude, mySpot.longitude)
                    )
                }
            }.build()
            // The file name comes from a string resource filled with the current time, formatted
            // by a pattern that is also a resource. Two shares within the same formatted time unit
            // reuse one name, and the exists check below then keeps the existing file.
            val fileName = context.getString(
                R.string.mypoint_gpx_file_name,
                SimpleDateFormat(context.getString(R.string.gpx_file_date_format)).format(Date())
            )
            // The directory was just deleted by clearCacheGpxFiles, so the parent must be
            // recreated before createNewFile can succeed.
            val file = File(context.cacheDir, "$GPX_DIR/$fileName")
            if (!file.exists()) {
                file.parentFile.mkdirs()
                file.createNewFile()
            }
            // GPX.write produces the base file. encloseInCdata runs only afterwards, because it
            // reparses whatever this call wrote.
            GPX.write(gpxBuilder, file.path)
            // <wpt>の<name>や<cmt>ノードをCDATAにエンクローズ
            encloseInCdata("/gpx/wpt", file)
            // The authority must name a FileProvider whose configured paths cover the cache gpx
            // directory. Otherwise getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(context, "jp.dordetia.kaichouzutile2.provider", file)
            // The intent carries a content URI, not the file's text, in EXTRA_STREAM. The receiver
            // reads the file through the provider.
            return Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
            }
        }

        fun planShareIntent(context: Context, plan: Plan): Intent {
            return planShareIntent(context, listOf(plan))
        }

        /**
         * Writes one file per plan and returns them all in a single ACTION_SEND_MULTIPLE intent.
         * Each file holds one route with its points as rtept elements carrying only lat and lon.
         * Line style and dates are added as a custom extensions element.
         */
        fun planShareIntent(context: Context, planList: List<Plan>): Intent {
            clearCacheGpxFiles(context)
            val dateFormat = SimpleDateFormat(context.getString(R.string.gpx_file_date_format))
            // Formats extension dates as UTC with a literal Z. parseTime's first pattern reads
            // this exact form back, for example "2020-01-11T22:31:28Z".
            val extDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val uriList = arrayListOf<Uri>()
            // One DocumentBuilder is reused for every plan in the loop. It is only used
            // sequentially on this thread.
            val documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            for (plan in planList) {
                val gpxBuilder = GPX.builder().creator(
                    "${context.packageName} ${context.packageManager.getPackageInfo(context.packageName, 0).versionName}"
                ).apply {
                    metadata(
                        Metadata.builder()
                            .author(context.getString(R.string.app_name))
                            .time(Date().time).build()
                    )
                    addRoute(
                        Route.builder()
                            .name(plan.name)
                            .cmt(plan.memo)
                            .points(plan.points.map { it -> WayPoint.of(it.latitude, it.longitude) })
                            .build()
                    )
                }.build()
                // The plan id is part of the file name, so plans exported in the same call get
                // distinct files even though they share one timestamp.
                val fileName = context.getString(
                    R.string.plan_gpx_file_name,
                    plan.id,
                    dateFormat.format(Date())
                )
                val file = File(context.cacheDir, "$GPX_DIR/$fileName")
                if (!file.exists()) {
                    file.parentFile.mkdirs()
                    file.createNewFile()
                }
                GPX.write(gpxBuilder, file.path)
                // 独自拡張情報を<extensions>ノードで追加
                val document = documentBuilder.parse(file)
                val xpath = XPathFactory.newInstance().newXPath()
                val routes = xpath.evaluate("/gpx/rte", document, XPathConstants.NODESET) as NodeList
                // The builder above always adds exactly one route, so item(0) is that route. The
                // empty check only guards against a file with no rte element.
                if (routes.length != 0) {
                    val routeNode = routes.item(0)
                    val extensionsNode = document.createElement("extensions")
                    val lineColorNode = document.createElement("lineColor")
                    lineColorNode.textContent = plan.colorString(context)
                    val lineWidthNode = document.createElement("lineWidth")
                    lineWidthNode.textContent = plan.lineWidth.toString()
                    val lineTypeNode = document.createElement("dashPattern")
                    // The dash array is written comma-joined. On import,
                    // LineType.fromDashPatternString maps the string back, and an unrecognized
                    // string leaves the plan's line type unchanged.
                    lineTypeNode.textContent = plan.lineType.getLineDashArray().joinToString(separator = ",")
                    val depDateNode = document.createElement("depDate")
                    // A missing date is written as an empty element. On import the next event
                    // after an empty depDate is END_TAG rather than TEXT, so the date stays unset
                    // instead of failing parseTime.
                    depDateNode.textContent = plan.departureAt?.let { extDateFormat.format(it) } ?: ""
                    val arrDateNode = document.createElement("arrDate")
                    arrDateNode.textContent = plan.arrivalAt?.let { extDateFormat.format(it) } ?: ""
                    extensionsNode.appendChild(lineColorNode)
                    extensionsNode.appendChild(lineWidthNode)
                    extensionsNode.appendChild(lineTypeNode)
                    extensionsNode.appendChild(depDateNode)
                    extensionsNode.appendChild(arrDateNode)
                    routeNode.appendChild(extensionsNode)
                    // ファイルに書き込み
                    val writer = StringWriter()
                    // The extensions are saved before the CDATA pass, because encloseInCdata
                    // reparses the file from disk. Reversing the order would lose one of the two
                    // edits.
                    TransformerFactory.newInstance().newTransformer().transform(DOMSource(document), StreamResult(writer))
                    file.writeText(writer.toString())
                    // <rte>の<name>や<cmt>ノードをCDATAにエンクローズ
                    encloseInCdata("/gpx/rte", file)
                }
                // This runs even when no route was found, so every plan contributes one URI. The
                // list order follows planList.
                val uri = FileProvider.getUriForFile(context, "jp.dordetia.kaichouzutile2.provider", file)
                uriList.add(uri)
            }
            // The multiple-stream action is used even for one plan, so receivers always get the
            // URIs as a list in EXTRA_STREAM.
            return Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "text/plain"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
            }
        }

        fun recordShareIntent(context: Context, record: Record): Intent {
            return recordShareIntent(context, listOf(record))
        }

        /**
         * Writes one file per record, each holding one track. The jpx track carries only name and
         * cmt. Its line style and all of its points are added afterwards as DOM elements, with
         * every point placed in a single trkseg.
         */
        fun recordShareIntent(context: Context, recordList: List<Record>): Intent {
            clearCacheGpxFiles(context)
            val dateFormat = SimpleDateFormat(context.getString(R.string.gpx_file_date_format))
            // Point times are written in UTC with a literal Z, so parseTrkpt reads them back
            // through parseTime's first pattern.
            val extDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val uriList = arrayListOf<Uri>()
            val documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            for (record in recordList) {
                val gpxBuilder = GPX.builder().creator(
                    "${context.packageName} ${context.packageManager.getPackageInfo(context.packageName, 0).versionName}"
                ).apply {
                    metadata(
                        Metadata.builder()
                            .author(context.getString(R.string.app_name))
                            .time(Date().time).build()
                    )
                    // The track is built with no segments. The trkseg below is the only segment in
                    // the exported file.
                    addTrack(
                        Track.builder()
                            .name(record.name)
                            .cmt(record.memo)
                            .build()
                    )
                }.build()
                // As with plans, the record id keeps file names apart within one call.
                val fileName = context.getString(
                    R.string.record_gpx_file_name,
                    record.id,
                    dateFormat.format(Date())
                )
                val file = File(context.cacheDir, "$GPX_DIR/$fileName")
                if (!file.exists()) {
                    file.parentFile.mkdirs()
                    file.createNewFile()
                }
                // The file is written first and then reparsed, the same two-pass order as for
                // plans.
                GPX.write(gpxBuilder, file.path)
                // 独自拡張情報を<extensions>ノードで追加
                val document = documentBuilder.parse(file)
                val xpath = XPathFactory.newInstance().newXPath()
                val tracks = xpath.evaluate("/gpx/trk", document, XPathConstants.NODESET) as NodeList
                // Again the single track added above is item(0).
                if (tracks.length != 0) {
                    val trackNode = tracks.item(0)
                    val extensionsNode = document.createElement("extensions")
                    val lineColorNode = document.createElement("lineColor")
                    lineColorNode.textContent = record.colorString(context)
                    val lineWidthNode = document.createElement("lineWidth")
                    lineWidthNode.textContent = record.lineWidth.toString()
                    val lineTypeNode = document.createElement("dashPattern")
                    lineTypeNode.textContent = record.lineType.getLineDashArray().joinToString(separator = ",")
                    extensionsNode.appendChild(lineColorNode)
                    extensionsNode.appendChild(lineWidthNode)
                    extensionsNode.appendChild(lineTypeNode)
                    trackNode.appendChild(extensionsNode)

                    // All of the record's points go into this one segment in list order. A record
                    // with several segments is therefore flattened into one on export.
                    val trackSegmentNode = document.createElement("trkseg")
                    // Points are loaded from the database only when the in-memory list is empty,
                    // and they are added to the record's own list, so the caller's object keeps
                    // them afterwards. record.id must be non-null here.
                    if (record.recordPoints.isEmpty()) {
                        record.recordPoints.addAll(MyDatabase.db.recordPointDao().findByRecordId(record.id!!))
                    }
                    for (point in record.recordPoints) {
                        val trackPointNode = document.createElement("trkpt")
                        trackPointNode.setAttribute("lat", point.point.latitude.toString())
                        trackPointNode.setAttribute("lon", point.point.longitude.toString())
                        val timeNode = document.createElement("time")
                        // This time is required on import. parseTrkpt drops any point without a
                        // time that parses.
                        timeNode.textContent = extDateFormat.format(point.createdAt)
                        val extensionsNode = document.createElement("extensions")
                        val speedNode = document.createElement("speed")
                        speedNode.textContent = point.speed.toString()
                        val accuracyNode = document.createElement("accuracy")
                        // Accuracy is truncated to a whole number. For example, 12.8 is written as
                        // "12" and read back as 12.0.
                        accuracyNode.textContent = point.accuracy.toInt().toString()
                        extensionsNode.appendChild(speedNode)
                        extensionsNode.appendChild(accuracyNode)
                        trackPointNode.appendChild(timeNode)
                        trackPointNode.appendChild(extensionsNode)
                        trackSegmentNode.appendChild(trackPointNode)
                    }
                    // The segment is attached after the track-level extensions element, so in the
                    // file it follows them inside trk.
                    trackNode.appendChild(trackSegmentNode)
                    // ファイルに書き込み
                    val writer = StringWriter()
                    TransformerFactory.newInstance().newTransformer().transform(DOMSource(document), StreamResult(writer))
                    file.writeText(writer.toString())
                    // <trk>の<name>や<cmt>ノードをCDATAにエンクローズ
                    encloseInCdata("/gpx/trk", file)
                }
                val uri = FileProvider.getUriForFile(context, "jp.dordetia.kaichouzutile2.provider", file)
                uriList.add(uri)
            }
            // Returns one URI per record in the order of recordList.
            return Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "text/plain"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
            }
        }

        fun test() {
            val xmlStr = "<?xml version='1.0' encoding='UTF-8'?><gpx version=\"1.1\" creator=\"jp.dordetia.nps.debug 1.0\" xmlns=\"http://www.topografix.com/GPX/1/1\"><metadata><author><name>new pec smart</name></author><time>2020-01-11T22:31:28.427Z</time></metadata><wpt lat=\"36.166305504679286\" lon=\"139.3031215532734\"><time>2020-01-11T22:11:38.985Z</time><name>&lt;[2020/01/12 作成&#x5d;></name><sym>map_squid,#ff2196f3</sym></wpt></gpx>"
            val gpx = GPX.reader().fromString(xmlStr)
            Log.d(GpxUtil::class.simpleName, gpx.creator)
            if (gpx.wayPoints.size != 0) {
                Log.d(GpxUtil::class.simpleName, gpx.wayPoints[0].name.get())
            }
        }

        /**
         * GPX共有コンテンツの解析
         */
        fun analyzeShareGpx(context: Context, uri: Uri?): Triple<Int, Int, Int> {
            // A null URI yields zero counts rather than an error.
            if (uri == null) return Triple(0, 0, 0)
            // The UTF-8 byte order mark is stripped before the reader is built, so it doesn't
            // reach the pull parser ahead of the XML declaration.
            val stream = FileUtil.skipUTF8BOM(context.contentResolver.openInputStream(uri)!!, "UTF-8")
            return analyze(BufferedReader(InputStreamReader(stream, "UTF-8")))
        }

        /**
         * キャッシュファイルから解析
         */
        fun analyzeCacheGpx(context: Context, file: File): Triple<Int, Int, Int> {
            if (file.exists().not()) {
                return Triple(0, 0, 0)
            }
            val stream = FileUtil.skipUTF8BOM(FileInputStream(file), "UTF-8")
            return analyze(BufferedReader(InputStreamReader(stream, "UTF-8")))
        }

        /**
         * GPX（インポートのキャッシュファイル or 共有コンテンツ）の解析
         *
         * @return 0 マイポイント数 / 1 航海計画数 / 2 航海記録数
         */
        fun analyze(bufferedReader: BufferedReader?): Triple<Int, Int, Int> {
            // Counts how many elements of each kind a file has without importing anything. import
            // uses the same three tag names.
            if (bufferedReader == null) return Triple(0, 0, 0)
            val parser = Xml.newPullParser()
            parser.setInput(bufferedReader)
            var spotCount = 0
            var planCount = 0
            var recordCount = 0
            var eventType = parser.eventType

            // Only start tags are counted, by name and at any depth. A file with three wpt, one
            // rte and two trk elements returns Triple(3, 1, 2).
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    when {
                        parser.name == "wpt" -> spotCount++
                        parser.name == "rte" -> planCount++
                        parser.name == "trk" -> recordCount++
                    }
                }
                eventType = parser.next()
            }
            return Triple(spotCount, planCount, recordCount)
        }

        /**
         * GPXファイルのダウンロード
         */
        fun downloadMarintikGpxFiles(context: Context, marintikGpxes: List<MarintikGpx>): Map<MarintikGpx, File> {
            // まずはキャッシュクリア
            clearCacheGpxFiles(context)

            // The directory was just removed by clearCacheGpxFiles, so it is recreated before any
            // download writes into it.
            val gpxDir = File(context.cacheDir, GPX_DIR)
            if (gpxDir.exists().not()) {
                gpxDir.mkdirs()
            }

            // A linked map keeps the input order in the result. A later entry equal to an earlier
            // one replaces that entry's file.
            val files = linkedMapOf<MarintikGpx, File>()
            for (marintikGpx in marintikGpxes) {
                // Entries without a filename are skipped and leave no key in the result.
                if (marintikGpx.filename == null) continue
                val requestUrlStr = "https://charts.example/gpxdl/%s".format(marintikGpx.filename!!)
                // The cache file is named by the SHA-256 hash of the request URL. Two entries with
                // the same filename therefore share one file, and the later download overwrites
                // the earlier one.
                val file = File(gpxDir, "${Util.sha256(requestUrlStr)}.gpx")
                try {
                    FileUtil.downloadFileSync(requestUrlStr, file)
                    files[marintikGpx] = file
                } catch (e: IOException) {
                    e.printStackTrace()
                    throw e
                }
            }

            return files
        }

        /**
         * The progress listener defaults to a no-op. Callers that need a progress display pass
         * one, and it is invoked with a label and a running count.
         */
        fun importSharedGpx(context: Context, uri: Uri?, progressListener: (String, Int) -> Unit = { _, _ -> }) {
            if (uri == null) return
            val stream = FileUtil.skipUTF8BOM(context.contentResolver.openInputStream(uri)!!, "UTF-8")
            import(BufferedReader(InputStreamReader(stream, "UTF-8")), progressListener)
        }

        /**
         * Returns false only when the file is missing. An existing file returns true even if
         * nothing in it was imported.
         */
        fun importCacheGpx(context: Context, file: File): Boolean {
            if (file.exists().not()) {
                return false
            }
            val stream = FileUtil.skipUTF8BOM(FileInputStream(file), "UTF-8")
            import(BufferedReader(InputStreamReader(stream, "UTF-8")))
            return true
        }

        /**
         * Walks the whole document once. A parse function takes over at each wpt, rte or trk start
         * tag and returns with the parser on that element's end tag, and the next() at the bottom
         * of this loop then steps past it.
         */
        fun import(bufferedReader: BufferedReader?, progressListener: (String, Int) -> Unit = { _, _ -> }) {
            if (bufferedReader == null) return
            val parser = Xml.newPullParser()
            parser.setInput(bufferedReader)
            var eventType = parser.eventType
            var progressCount = 0

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    when {
                        parser.name == "wpt" -> {
                            // One counter is shared by all three kinds, so the count keeps rising
                            // across labels. For two waypoints and then a route, the listener
                            // receives ("マイポイント",1), ("マイポイント",2), ("航海計画",3).
                            progressCount++
                            progressListener("マイポイント", progressCount)
                            val mySpot = parseMyPoint(parser)
                            // A null result, for a missing coordinate or a time that fails to
                            // parse, skips the spot without stopping the import.
                            if (mySpot != null) {
                                // EntityCacheを利用して登録
                                EntityCache.insertMySpot(mySpot)
                            }
                        }
                        // Progress is reported before the environment check, so routes count
                        // toward the total even when they are not imported.
                        parser.name == "rte" -> {
                            progressCount++
                            progressListener("航海計画", progressCount)
                            // Outside this environment parsePlan is not called. The route's child
                            // events are then just stepped over by this loop, and since none of
                            // them match a case here, nothing is imported from them.
                            if (MyEnvironment.isNps()) {
                                val plan = parsePlan(parser)
                                if (plan != null) {
                                    MyDatabase.db.planDao().insert(plan)
                                }
                            }
                        }
                        parser.name == "trk" -> {
                            val progressName = if (MyEnvironment.isNps()) "航海記録" else "釣行記録"
                            progressCount++
                            progressListener(progressName, progressCount)
                            // The track is parsed and its record and points are inserted inside
                            // one transaction, so the record and its points are inserted together.
                            MyDatabase.db.runInTransaction {
                                val (record, recordPoints) = parseRecord(parser)
                                // A record is stored only if at least one valid point was found. A
                                // track with no trkseg, or with only invalid points, is dropped
                                // entirely.
                                if (record != null && recordPoints != null) {
                                    if (recordPoints.isNotEmpty()) {
                                        // Start and end are the earliest and latest point times,
                                        // not the first and last points in the file. The non-null
                                        // assertions hold because the list is non-empty here.
                                        val max = recordPoints.map { it -> it.createdAt }.maxOrNull()!!
                                        val min = recordPoints.map { it -> it.createdAt }.minOrNull()!!
                                        record.startAt = min
                                        record.endAt = max
                                        // createdAt is set to the earliest point time, not to the
                                        // time of the import.
                                        record.createdAt = record.startAt
                                        record.distance = MapLocation.totalDistance(recordPoints.map { it -> it.point })
                                        Log.d(GpxUtil::class.simpleName, "max = $max min = $min")
                                        // The Long row id returned by insert is narrowed to Int to
                                        // match RecordPoint.recordId.
                                        val recordId = MyDatabase.db.recordDao().insert(record).toInt()
                                        for (recordPoint in recordPoints) {
                                            // Replaces the -1 placeholder set in parseTrkpt, which
                                            // is why the points must be inserted after the record.
                                            recordPoint.recordId = recordId
                                            MyDatabase.db.recordPointDao().insert(recordPoint)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Also steps past the end tag on which a parse function left the parser.
                eventType = parser.next()
            }
        }

        /**
         * マイポイントGPXの解析
         */
        private fun parseMyPoint(parser: XmlPullParser): MySpot? {
            // Builds a spot from one wpt element. The parser must be on the wpt start tag when
            // this is called, and it is left on the matching end tag. Coordinates are mandatory.
            // Every other field keeps MySpot's default when its element is absent.
            var lat: Double? = null
            var lng: Double? = null
            var mySpot: MySpot? = null
            var isError = false
            // 座標を取得
            for (i in 0 until parser.attributeCount) {
                // Attributes can be read only while the parser is on the start tag, so the
                // coordinates are taken before the first next().
                val attributeName = parser.getAttributeName(i)
                if (attributeName == "lat") {
                    lat = parser.getAttributeValue(i).toDoubleOrNull()
                } else if (attributeName == "lon") {
                    lng = parser.getAttributeValue(i).toDoubleOrNull()
                }
            }
            // With a missing or non-numeric lat or lon, the rest of the element is consumed up to
            // its end tag. This keeps the outer loop from meeting this waypoint's children.
            if (lat == null || lng == null) {
                var eventType = parser.next()
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.END_TAG && parser.name == "wpt") {
                        return null
                    }
                    eventType = parser.next()
                }
                return null
            }
            // Only coordinates are passed in. The name, memo, time, icon and color fields start
            // from MySpot's defaults.
            mySpot = MySpot(latitude = lat, longitude = lng)
            // その他の情報を取得
            var eventType = parser.next()
            // Children are matched by name at any depth until the end tag, so a later element with
            // the same name overwrites an earlier value.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "time" -> {
                                // A time that matches none of parseTime's patterns rejects the
                                // whole spot, while a missing time element leaves createdAt at its
                                // default.
                                if (parser.next() == XmlPullParser.TEXT) {
                                    val date = parseTime(parser.text)
                                    if (date != null) {
                                        mySpot.createdAt = date
                                    } else {
                                        isError = true
                                    }
                                }
                            }
                            "name" -> {
                                if (parser.next() == XmlPullParser.TEXT) {
                                    // With next(), XmlPullParser reports CDATA sections as TEXT,
                                    // so the CDATA wrapping added on export reads back here as
                                    // ordinary text.
                                    mySpot.name = parser.text
                                }
                            }
                            "cmt" -> {
                                if (parser.next() == XmlPullParser.TEXT) {
                                    mySpot.memo = parser.text
                                }
                            }
                            "sym" -> {
                                if (parser.next() == XmlPullParser.TEXT) {
                                    // The value is split on commas. For "icon,#ff2196f3" the icon
                                    // is "icon" and the color is "#ff2196f3". Any parts after the
                                    // second are ignored, and a value without a comma changes
                                    // nothing.
                                    val arr = parser.text.split(",")
                                    if (arr.size >= 2) {
                                        mySpot.icon = MySpotIcon.fromTextValue(arr[0])
                                        val triple = MyColor.colorFromArgbString(arr[1])
                                        val color = triple.first
                                        val alpha = triple.second
                                        val unknown = triple.third
                                        mySpot.color = color
                                        mySpot.colorAlpha = alpha
                                        mySpot.unknownColor = unknown
                                    }
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "wpt") {
                            // Leaves the parser on the end tag, as import expects.
                            return if (isError) null else mySpot
                        }
                    }
                }
                eventType = parser.next()
            }
            // Reached only when the document ends before the end tag.
            return if (isError) null else mySpot
        }

        /**
         * 航海計画GPXの解析
         */
        private fun parsePlan(parser: XmlPullParser): Plan? {
            val plan = Plan()
            var isError = false
            // The depth of the rte tag, recorded while the parser is still on it, is the reference
            // for telling route-level children apart from deeper ones.
            val rteDepth = parser.depth
            var eventType = parser.next()
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // Tags are matched by name at any depth up to </rte>, so a later element
                        // with the same name overwrites an earlier value. Only <name> and <cmt>
                        // are taken from <rte> itself, not from its route points.
                        when (parser.name) {
                            "name" -> {
                                if (parser.depth == rteDepth + 1 && parser.next() == XmlPullParser.TEXT) {
                                    plan.name = parser.text
                                }
                            }
                            "cmt" -> {
                                if (parser.depth == rteDepth + 1 && parser.next() == XmlPullParser.TEXT) {
                                    plan.memo = parser.text
                                }
                            }
                            // 拡張情報取得
                            "lineColor" -> {
                                // Unlike name and cmt, the extension elements are matched at any
                                // depth inside the route.
                                if (parser.next() == XmlPullParser.TEXT) {
                                    val text = parser.text
                                    val triple = MyColor.colorFromArgbString(text)
                                    val color = triple.first
                                    val alpha = triple.second
                                    val unknown = triple.third
                                    plan.color = color
                                    plan.colorAlpha = alpha
                                    plan.unknownColor = unknown
                                }
                            }
                            "lineWidth" -> {
                                if (parser.next() == XmlPullParser.TEXT) {
                                    // A non-numeric width keeps the plan's current width rather
                                    // than failing the plan.
                                    val lineWidth = parser.text.toFloatOrNull()
                                    if (lineWidth != null) {
                                        plan.lineWidth = lineWidth
                                    }
                                }
                            }
                            "dashPattern" -> {
                                if (parser.next() == XmlPullParser.TEXT) {
                                    val text = parser.text
                                    if (text != null) {
                                        val lineType = LineType.fromDashPatternString(text)
                                        if (lineType != null) {
                                            plan.lineType = lineType
                                        } else {
                                            Log.d(GpxUtil::class.simpleName, "unknown line type: $text")
                                        }
                                    }
                                }
                            }
                            "depDate" -> {
                                // An empty depDate, as written for a missing date, gives END_TAG
                                // rather than TEXT and is skipped. A non-empty date that fails to
                                // parse rejects the whole plan.
                                if (parser.next() == XmlPullParser.TEXT) {
                                    val date = parseTime(parser.text)
                                    if (date != null) {
                                        plan.departureAt = date
                                    } else {
                                        isError = true
                                    }
                                }
                            }
                            "arrDate" -> {
                                if (parser.next() == XmlPullParser.TEXT) {
                                    val date = parseTime(parser.text)
                                    if (date != null) {
                                        plan.arrivalAt = date
                                    } else {
                                        isError = true
                                    }
                                }
                            }
                            "rtept" -> {
                                // Route points are read from attributes only. Their child elements
                                // are stepped over, and their name and cmt fail the depth check
                                // above.
                                var lat: Double? = null
                                var lng: Double? = null
                                for (i in 0 until parser.attributeCount) {
                                    val attributeName = parser.getAttributeName(i)
                                    if (attributeName == "lat") {
                                        lat = parser.getAttributeValue(i).toDoubleOrNull()
                                    } else if (attributeName == "lon") {
                                        lng = parser.getAttributeValue(i).toDoubleOrNull()
                                    }
                                }
                                // A point with a missing or non-numeric coordinate is dropped
                                // silently without failing the plan. The remaining points keep
                                // their order from the file.
                                if (lat != null && lng != null) {
                                    (plan.points as MutableList<LatLng>).add(LatLng(lat, lng))
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "rte") {
                            // Leaves the parser on the end tag, for import's loop to step past.
                            return if (isError) null else plan
                        }
                    }
                }
                eventType = parser.next()
            }
            return if (isError) null else plan
        }

        /**
         * 航海記録GPXの解析
         */
        private fun parseRecord(parser: XmlPullParser): Pair<Record?, List<RecordPoint>?> {
            // The record is never null. The point list is null when no <trkseg> appears, and each
            // <trkseg> adds its points after those of the segments before it.
            val record = Record()
            // Stays null until the first trkseg. import treats that as a track with nothing to
            // store.
            var recordPoints: List<RecordPoint>? = null
            var eventType = parser.next()
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "name" -> {
                                // Point-level children never reach this loop, because parseTrkseg
                                // consumes everything inside each trkseg. A name inside a track
                                // point therefore can't overwrite the track name.
                                if (parser.next() == XmlPullParser.TEXT) {
                                    record.name = parser.text
                                }
                            }
                            "cmt" -> {
                                if (parser.next() == XmlPullParser.TEXT) {
                                    record.memo = parser.text
                                }
                            }
                            // 拡張情報取得
                            "lineColor" -> {
                                // Reads the color written by the record export. The three parts of
                                // the triple are copied to the record as they are.
                                if (parser.next() == XmlPullParser.TEXT) {
                                    val text = parser.text
                                    val triple = MyColor.colorFromArgbString(text)
                                    val color = triple.first
                                    val alpha = triple.second
                                    val unknown = triple.third
                                    record.color = color
                                    record.colorAlpha = alpha
                                    record.unknownColor = unknown
                                }
                            }
                            "lineWidth" -> {
                                if (parser.next() == XmlPullParser.TEXT) {
                                    val lineWidth = parser.text.toFloatOrNull()
                                    if (lineWidth != null) {
                                        record.lineWidth = lineWidth
                                    }
                                }
                            }
                            "dashPattern" -> {
                                if (parser.next() == XmlPullParser.TEXT) {
                                    val text = parser.text
                                    if (text != null) {
                                        val lineType = LineType.fromDashPatternString(text)
                                        if (lineType != null) {
                                            record.lineType = lineType
                                        } else {
                                            Log.d(GpxUtil::class.simpleName, "unknown line type: $text")
                                        }
                                    }
                                }
                            }
                            "trkseg" -> recordPoints = recordPoints.orEmpty() + parseTrkseg(parser)
                        }
                    }
                    // Returns with the parser on the end tag, as import expects.
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "trk") {
                            return Pair(record, recordPoints)
                        }
                    }
                }
                eventType = parser.next()
            }
            // Reached only when the document ends before the end tag. Whatever was collected so
            // far is returned.
            return Pair(record, recordPoints)
        }

        /**
         * 航海記録GPXの<trkseg>セグメント以下の解析
         */
        private fun parseTrkseg(parser: XmlPullParser): List<RecordPoint> {
            // Collects the valid points of one segment in file order. For a segment with four
            // trkpt elements of which one lacks a time, three points are returned.
            val recordPoints = arrayListOf<RecordPoint>()
            var eventType = parser.next()
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "trkpt" -> parseTrkpt(parser)?.let { recordPoints.add(it) }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // Returning on this end tag lets parseRecord continue after the segment.
                        // Further trkseg elements are then appended to the same list.
                        if (parser.name == "trkseg") {
                            return recordPoints
                        }
                    }
                }
                eventType = parser.next()
            }
            return recordPoints
        }

        /**
         * 航海記録GPXの<trkpt>以下を解析
         */
        private fun parseTrkpt(parser: XmlPullParser): RecordPoint? {
            // Builds one point from a trkpt element. The parser must be on the start tag, and it
            // is left on the matching end tag.
            var lat: Double? = null
            var lng: Double? = null
            var date: Date? = null
            // Speed and accuracy default to 0 when their elements are missing or not numeric, so
            // neither value can reject a point.
            var speed = 0F
            var accuracy = 0F
            var isError = false
            // 座標を取得
            for (i in 0 until parser.attributeCount) {
                // Read before any next() call, because attributes are available only on the start
                // tag.
                val attributeName = parser.getAttributeName(i)
                if (attributeName == "lat") {
                    lat = parser.getAttributeValue(i).toDoubleOrNull()
                } else if (attributeName == "lon") {
                    lng = parser.getAttributeValue(i).toDoubleOrNull()
                }
            }
            // その他の情報を取得
            var eventType = parser.next()
            // Children are matched by name at any depth up to the end tag, so the speed and
            // accuracy elements inside extensions are found without tracking nesting.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "time" -> {
                                // The last time that parses wins. A time that fails to parse marks
                                // the point as invalid, even if another time element parses.
                                if (parser.next() == XmlPullParser.TEXT) {
                                    val d = parseTime(parser.text)
                                    if (d != null) {
                                        date = d
                                    } else {
                                        isError = true
                                    }
                                }
                            }
                            "speed" -> {
                                if (parser.next() == XmlPullParser.TEXT) {
                                    // For example "3.5" gives 3.5, while "" or "n/a" gives 0.
                                    speed = parser.text.toFloatOrNull() ?: 0F
                                }
                            }
                            "accuracy" -> {
                                if (parser.next() == XmlPullParser.TEXT) {
                                    accuracy = parser.text.toFloatOrNull() ?: 0F
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "trkpt") {
                            // The loop is left with the parser still on the end tag. parseTrkseg's
                            // next() then moves past it.
                            break
                        }
                    }
                }
                eventType = parser.next()
            }

            // Unlike a waypoint, a track point needs a time. A point with valid coordinates but no
            // time element is dropped.
            return if (isError || lat == null || lng == null || date == null) {
                null
            } else {
                // recordId -1 is a placeholder. import sets the real id after inserting the
                // record.
                RecordPoint(
                    recordId = -1,
                    point = LatLng(lat, lng),
                    accuracy = accuracy,
                    speed = speed,
                    createdAt = date,
                )
            }
        }
    }
}
