/*
 * Applies AI-write events from a flow to the editor activity. Text-change events update the
 * matching text views and notify the activity. Selection events add the element id to, or remove
 * it from, the activity's selected set before calling the select or deselect hook. Failures pick a
 * user message by status code. emit only forwards to handleState, so events are handled one at a
 * time, in the order the flow delivers them.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.isNetworkError
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.formatName
import com.dorderio.app.utilities.sendReport
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import kotlinx.coroutines.flow.FlowCollector

class AiWriteStateCollector(private val activity: EditorActivity) : FlowCollector<AiWriteState.Event> {

    suspend fun handleState(event: AiWriteState.Event) {
        when (event) {
            is AiWriteState.Event.ElementTextChanged -> {
                val elementId = event.elementId
                // Every text item whose view id equals the event's element id gets the event's
                // text, so several matching views all update.
                activity.textItems.forEach {
                    if (it.view.id == elementId) {
                        it.view.text = event.text
                    }
                }
                activity.onElementTextChanged(event.text, elementId)
            }

            is AiWriteState.Event.ElementSelectionChanged -> {
                if (event.selected) {
                    activity.selectedElementIds.add(event.elementId)
                    activity.onElementSelected()
                } else {
                    activity.selectedElementIds.remove(event.elementId)
                    activity.onElementDeselected()
                }
            }

            is AiWriteState.Event.AiWriteFailed -> {
                // Network errors are tested first, so a network status never reaches the code
                // switch below.
                if (event.status.isNetworkError()) {
                    activity.toast(R.string.please_check_your_connection)
                } else {
                    when (event.status) {
                        422 -> activity.toast(R.string.we_could_not_process_your_request_at_this_time)
                        // Statuses 402 and 403 send a report labelled with the formatted action
                        // name. Any other status shows the support-address message.
                        402, 403 -> activity
                            .sendReport("AI write from ${event.action.name.formatName()}")
                        else -> activity.toast(getFormattedString(R.string.please_try_again_later_or_contact_support_at_s, AppInfo.supportAddress))
                    }
                }
            }
        }
    }

    override suspend fun emit(value: AiWriteState.Event) {
        handleState(value)
    }
}
