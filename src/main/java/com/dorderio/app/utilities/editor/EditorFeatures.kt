/*
 * Reads an editor feature flag from the config's "editor" object; a missing config, object or key
 * counts as disabled.
 */
package com.dorderio.app.utilities.editor

import com.dorderio.app.Dorderio
import com.dorderio.core.util.logException

// Feature management --------------------------------------------------------------------------------------------------

fun isEditorFeatureEnabled(valuePath: String): Boolean {
    if (Dorderio.config == null)
        // Only logs; the return below still gives false here.
        logException(Exception("Can't get supported in Editor, disabling $valuePath"))

    return Dorderio.config?.optJSONObject("editor")?.optBoolean(valuePath, false) == true
}
