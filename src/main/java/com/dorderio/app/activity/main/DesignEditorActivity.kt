package com.dorderio.app.activity.main

/**
 * The editor opened on a design made from an image: the web editor (EditorActivity), with the
 * project, folder, preview and licensed item it was opened with as extras (arg*).
 */
class DesignEditorActivity : EditorActivity()
