package com.dorderio.app.activity

import com.dorderio.core.activity.ContainerActivity

/**
 * The activity in which the user picks media for a flow (argMediaPickingFlow, argBrandKitContext):
 * the picking screen it is given runs in it and sends its choice (cmdMediaSelected) on the bus.
 */
class MediaPickerActivity : ContainerActivity()
