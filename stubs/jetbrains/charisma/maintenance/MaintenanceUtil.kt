// Stand-in for the host server's maintenance helpers: human-readable file sizes.
package jetbrains.charisma.maintenance

object MaintenanceUtil {
    @JvmStatic
    fun formatFileSizeNoParenthesis(bytes: Long): String {
        val units = listOf("KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var unit = -1
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return if (unit < 0) "$bytes bytes" else String.format("%.1f %s", size, units[unit])
    }
}
