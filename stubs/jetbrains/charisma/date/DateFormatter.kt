// Stand-in for the host server's date formats: a format id is its SimpleDateFormat pattern.
package jetbrains.charisma.date

class DateFormatDescriptor(val dateTimePattern: String)

class DateFormatter {
    fun getFormatDescriptorById(id: String) = DateFormatDescriptor(id.ifEmpty { "yyyy-MM-dd HH:mm" })
}

val dateFormatter = DateFormatter()
