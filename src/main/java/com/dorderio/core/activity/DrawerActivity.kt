package com.dorderio.core.activity

/**
 * The base of the activities with a navigation drawer.
 */
abstract class DrawerActivity : ToolbarActivity()
