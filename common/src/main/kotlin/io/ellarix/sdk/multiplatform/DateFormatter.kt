package io.ellarix.sdk.multiplatform

/**
 * Internal date formatter that works on all platforms.
 */
internal object DateFormatter {
    // Days in each month (non-leap year)
    private val daysInMonth = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)

    /**
     * Formats a Long timestamp (milliseconds since epoch) as ISO 8601 format "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
     * Simple UTC conversion without user timezone support.
     */
    internal fun formatMillisToIsoUtc(millis: Long): String {
        // Calculate milliseconds part
        val ms = (millis % 1000).toInt()
        // Splits off the sub-second part, leaving whole seconds. Example: millis 90061001 gives ms
        // 1, sec 1, min 1, hour 1 and days 1, so the result is 1970-01-02T01:01:01.001Z.
        var remaining = millis / 1000

        // Calculate seconds
        val sec = (remaining % 60).toInt()
        remaining /= 60

        // Calculate minutes
        val min = (remaining % 60).toInt()
        remaining /= 60

        // Calculate hours
        val hour = (remaining % 24).toInt()
        remaining /= 24

        // Now remaining is days since epoch
        var days = remaining.toInt()

        // Calculate year, month, day
        var year = 1970
        // Walks whole years forward from 1970, so the loop runs once per elapsed year. On exit,
        // days is the 0-based day within that year.
        while (true) {
            val daysInYear = if (isLeapYear(year)) 366 else 365
            if (days < daysInYear) break
            days -= daysInYear
            year++
        }

        // Calculate month
        val isLeap = isLeapYear(year)
        var month = 0
        while (month < 12) {
            // February is index 1 and gains its 29th day in leap years. Example: day-of-year 59 in
            // 2024 leaves 28 after January, which is below 29, giving February 29.
            val daysInCurrentMonth = if (month == 1 && isLeap) 29 else daysInMonth[month]
            if (days < daysInCurrentMonth) break
            days -= daysInCurrentMonth
            month++
        }
        val day = days + 1
        month += 1  // Convert to 1-based month

        // Build the ISO 8601 string
        val buf = CharArray(24)
        formatFourDigits(buf, 0, year)
        buf[4] = '-'
        formatTwoDigits(buf, 5, month)
        buf[7] = '-'
        formatTwoDigits(buf, 8, day)
        buf[10] = 'T'
        formatTwoDigits(buf, 11, hour)
        buf[13] = ':'
        formatTwoDigits(buf, 14, min)
        buf[16] = ':'
        formatTwoDigits(buf, 17, sec)
        buf[19] = '.'
        formatThreeDigits(buf, 20, ms)
        buf[23] = 'Z'

        return buf.concatToString()
    }

    private fun isLeapYear(year: Int): Boolean {
        // Gregorian rule: 1900 is not a leap year, 2000 is.
        return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)
    }

    /**
     * Writes exactly two zero-padded ASCII digits. Values outside 0..99 do not fit this width.
     */
    private fun formatTwoDigits(buf: CharArray, pos: Int, value: Int) {
        buf[pos] = '0' + (value / 10)
        buf[pos + 1] = '0' + (value % 10)
    }

    private fun formatThreeDigits(buf: CharArray, pos: Int, value: Int) {
        buf[pos] = '0' + (value / 100)
        buf[pos + 1] = '0' + ((value / 10) % 10)
        buf[pos + 2] = '0' + (value % 10)
    }

    private fun formatFourDigits(buf: CharArray, pos: Int, value: Int) {
        buf[pos] = '0' + (value / 1000)
        buf[pos + 1] = '0' + ((value / 100) % 10)
        buf[pos + 2] = '0' + ((value / 10) % 10)
        buf[pos + 3] = '0' + (value % 10)
    }
}
