/*
 * Provides a lambda that adds a project to a folder through the fragment's activity.
 */
package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.dorderio.app.model.Project
import com.dorderio.app.model.addToFolder

val Fragment.addProjectToFolder
    get() = { project: Project, folderId: Long ->
        project.addToFolder(activity, folderId, didAddFolder = true)
    }
