package jp.dordetia.nps

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Renders an entry as "<formatted time>: <message>", or a tagged entry (thread tag UI/NOUI) as
 * "<formatted time>[<tag>]: <message>".
 */
class DebugMessageFormatter(private val formatter: DateTimeFormatter): (Pair<LocalDateTime, String>) -> CharSequence {

   override fun invoke(entry: Pair<LocalDateTime, String>): CharSequence =
       "${formatter.format(entry.first)}: ${entry.second}"

    operator fun invoke(it: Triple<LocalDateTime, String, String>): CharSequence {
        return "${formatter.format(it.first)}[${it.second}]: ${it.third}"
    }

}
