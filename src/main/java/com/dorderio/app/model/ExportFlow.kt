package com.dorderio.app.model

/**
 * What the user is exporting a design for, where licensed media are paid for on the way.
 */
enum class ExportFlow {
    SHARE, DOWNLOAD, CONVERT, PRINT, SCHEDULE
}
