/*
 * Helpers that parse and format timestamps as milliseconds since the epoch, read a stream into a
 * string, and compute Levenshtein distance. When no format or time zone is given, the date helpers
 * fall back to the current user's general profile and then to the application metadata defaults.
 * These defaults are recomputed on each access, so they follow the user of the current call.
 */
package jetbrains.youtrack.scripts.sandbox

import jetbrains.charisma.date.dateFormatter
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.plugins.GeneralUserProfile
import org.apache.commons.io.IOUtils
import org.apache.commons.lang.StringUtils
import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone

object Utils {
    @JvmStatic
    fun toUnixTimestamp(timestamp: String, formats: Array<String>?, timeZoneId: String?): Long {
        val formatsToTry = formats ?: arrayOf(defaultDateFormat)
        // Formats are tried in order and the first that parses wins; for example, "2020-01-31"
        // with ["yyyy-MM-dd"] gives midnight of that day in the chosen zone, and parse only needs
        // a leading match of the string.
        for (format in formatsToTry) {
            try {
                val dateFormat = SimpleDateFormat(format)
                dateFormat.timeZone = timeZone(timeZoneId)
                val date = dateFormat.parse(timestamp)
                return date.time
            } catch (e: ParseException) {
                continue
            }
        }
        // The message depends on whether the caller passed formats; an empty array reaches the
        // second message with an empty list.
        if (formats == null) {
            throw RuntimeException(
                    "Timestamp " + timestamp +
                            " does not match default date format (" + defaultDateFormat + ')'
            )
        }
        throw RuntimeException(
                "Timestamp " + timestamp +
                        " matches neither of the formats provided (" + formats.joinToString(" ") + ')'
        )
    }

    @JvmStatic
    fun formatTimestamp(unixTimestamp: Long, format: String?, timeZoneId: String?): String {
        val df = SimpleDateFormat(format ?: defaultDateFormat)
        df.timeZone = timeZone(timeZoneId)
        // DateFormat.format(Object) accepts the Long as milliseconds since the epoch.
        return df.format(unixTimestamp)
    }

    private fun timeZone(timeZoneId: String?): TimeZone {
        // TimeZone.getTimeZone returns GMT for an unrecognised id instead of failing.
        return TimeZone.getTimeZone(timeZoneId ?: defaultTimeZoneId)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readString(inputStream: InputStream, encoding: String = "UTF-8"): String {
        return IOUtils.toString(inputStream, encoding)
    }

    @JvmStatic
    fun getLevenshteinDistance(s1: String, s2: String): Int {
        return StringUtils.getLevenshteinDistance(s1, s2)
    }

    private val defaultDateFormat: String
        get() {
            val formatter = dateFormatter
            val globalProfile: GeneralUserProfile = currentUser.generalProfile
            // The profile's own format comes first, and the application default is used when it is
            // unset.
            var dateFieldFormat = globalProfile.dateFieldFormat
            if (dateFieldFormat == null) {
                dateFieldFormat = xdApplicationMetaData.defaultDateFieldFormat
            }
            return formatter.getFormatDescriptorById(dateFieldFormat ?: "").dateTimePattern
        }
    private val defaultTimeZoneId: String
        get() {
            val globalProfile: GeneralUserProfile = currentUser.generalProfile
            return (globalProfile.timeZone.toTimeZone().id
                    ?: xdApplicationMetaData.defaultTimeZoneId)
        }
}
