package com.dorderio.app.utilities.editor

/**
 * How finely a time slider steps: by the ms, the hundredth or the tenth of a second; divisor is the
 * ms of one step, timeFormat the ms digits the time field shows.
 */
enum class MsPlacesAccuracy(val divisor: Int, val timeFormat: Int) {
    MS(1, 3),
    HUNDREDTHS(10, 2),
    TENTHS(100, 1)
}
