/*
 * Before rendering, creates the output's parent directory and checks the input, returning
 * readability paired with resolution.
 */
package com.tormetor.videocreator.presentation.viewmodel

import com.tormetor.videocreator.util.isFileReadable
import java.io.File

suspend fun MainViewModel.prepareVideoCheck(
    videoAddressInput: String,
    videoAddressOutput: String?,
): Pair<Boolean, Pair<Int, Int>> {

    createDirectory(File(videoAddressOutput).parentFile)
    // On failure the callback emits the message event and resets to idle, yet the resolution is
    // still read, giving 1920 to 1080, so callers must check the Boolean first.
    val videoIsValid =
        videoAddressInput.isFileReadable(onError = {
            mutableEvents.tryEmit(MainContract.MainEvent.DialogEvent.ShowMessageEvent.MissingVideo)
            setIdleState()
        })
    val videoResolution = getVideoResolution(videoAddressInput)
    return Pair(videoIsValid, videoResolution)
}
