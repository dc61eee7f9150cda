package jp.dordetia.nps

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Joins the triple as "<first formatted>[<second>]: <third>".
 */
internal class DebugMessageFormatter(val formatter: DateTimeFormatter) : (Triple<LocalDateTime, String, String>) -> CharSequence {
    override fun invoke(it: Triple<LocalDateTime, String, String>): CharSequence {
        return "${formatter.format(it.first)}[${it.second}]: ${it.third}"
    }

}
