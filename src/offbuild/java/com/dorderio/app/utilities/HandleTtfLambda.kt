/*
 * Loads a font file into a Typeface, then on the UI thread asks the user with a yes/no dialog
 * whether to register it. Cancelling deletes the file. Confirming registers the font, attaches the
 * typeface if it loaded, records a completion element with analytics built from the parsed file,
 * and shows a follow-up dialog. Only the confirm path removes fileName and data from extras.
 */
package com.dorderio.app.utilities

import android.graphics.Typeface
import android.os.Bundle

import com.dorderio.app.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.logException
import com.dorderio.core.util.uiThread

import java.io.File
import java.util.concurrent.CancellationException

suspend fun handleTtfLambda(context: AsyncContext<ToolbarActivity>, file: File, extension: String, extras: Bundle) {
    // A load failure is logged at level 5 and becomes null, so the dialog still appears and
    // registration falls back to "?" for the name argument.
    val ttfTypeface = try {
        Typeface.createFromFile(file)
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        logException(5, t)
        null
    }

    uiThread(context) {
        YesNoDialog(
            context = context,
            title = R.string.register_new_font_q,
            message = R.string.using_this_unusual_font_may_not_be_supported_on_certain_formats_or_on_certain_devices_all_over_the_world,
            inlineVideoId = R.raw.speed_up_using_a_sample_file,
            config = {
                onCancelled = {
                    file.delete()
                }

                onOk = {
                    registerFont(LicensedToFont().invoke(extension, ttfTypeface?.toString() ?: "?", "ttf", file), NamedColor.TIE_DYE)?.let {
                        // Skipped when loading failed, leaving the registered font without a
                        // typeface.
                        ttfTypeface?.let(it::setTypefaceTyped)

                        newElement(
                            DownloadCompleteElement(it),
                            LinkedHashMap<Element, ConfirmAnalytics.CancelledAnalytics>().apply {
                                val parsed = file.fileParsedIncludingExternalContent(false)
                                // The last flag is true if the lookup entry has any of
                                // strike-through, underline, italic or bold set, and false when
                                // there is no entry.
                                this[DownloadCompleteElement] = CancelledAnalytics(
                                    parsed.fileName,
                                    parsed.typeName,
                                    TtfParser?.get(parsed.fileName)?.let { it.strikeThrough || it.underline || it.italic || it.bold } ?: false
                                )
                            }
                        )

                        uiThread(context) {
                            DownloadCompleteDialog(
                                context = context,
                                config = {
                                    if (Config.registerSingleUseFontExplain)
                                        onDontShowAgain = {
                                            Config.registerSingleUseFontExplain = false
                                        }
                                    else
                                        remoteConfig = false
                                }
                            )
                        }
                    }

                    extras.remove("fileName")
                    extras.remove("data")
                }
            }
        )
    }
}
