/*
 * Starts the download monitor service and passes the download id as an intent extra.
 */
package com.dorderio.app.utilities

import android.content.ComponentName
import android.content.Context

import com.dorderio.app.network.DownloadMonitorService
import com.dorderio.core.util.createIntent

/**
 * The result is the value returned by startService.
 */
fun Context.startDownloadService(downloadId: Long): ComponentName? =
    startService(createIntent(DownloadMonitorService::class.java, "extra_download_id" to downloadId))
