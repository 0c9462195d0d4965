/*
 * Checks that a project path is readable; showProjectError clears the loading state and posts a
 * generic localized error.
 */
package com.tormetor.videocreator.presentation.viewmodel

import com.dorderio.core.base.getStringResource
import com.tormetor.videocreator.R
import com.tormetor.videocreator.util.isFileReadable

fun MainViewModel.projectExists(path: String): Boolean =
        path.isFileReadable { showProjectError() }

private fun MainViewModel.showProjectError() {
    updateLoadingState(false)
    postError(getStringResource(R.string.we_re_sorry_something_didnt_work_as_expected_etc))
}
