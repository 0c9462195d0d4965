package com.dorderio.app.model

/**
 * How far an upload has got, in percent, sent with "cmdFileUploadProgress"; indeterminate while
 * the size is unknown.
 */
class UploadProgress(val progress: Int, val isIndeterminate: Boolean = false)
