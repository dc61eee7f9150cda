package jp.dordetia.nps

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Renders an entry as "<formatted time>: <message>".
 */
class DebugMessageFormatter(private val formatter: DateTimeFormatter): (Pair<LocalDateTime, String>) -> CharSequence {

   override fun invoke(entry: Pair<LocalDateTime, String>): CharSequence =
       "${formatter.format(entry.first)}: ${entry.second}"

}
