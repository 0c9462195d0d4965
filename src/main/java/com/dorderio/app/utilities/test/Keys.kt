/*
 * Declares singleton test keys that are nested by screen and then by widget kind (button,
 * textField, cell, list), so each key is reached through its enclosing objects. The grouping
 * objects hold no members of their own.
 */
package com.dorderio.app.utilities.test

/*
 * The test keys of the screens, each named by its path: editProfile.textField.code.
 */

object editProfile {
    object textField {
        object code : TestKey()
        object currentPassword : TestKey()
    }
}

object settings {
    object button {
        object resendCode : TestKey()
        object resetPassword : TestKey()
    }
}

object feedback {
    object button {
        object contact : TestKey()
    }
}

object popup {
    object button {
        object ok : TestKey()
    }
}

object openDownloadedFile {
    /**
     * Unlike every other key in this file, this one extends DynamicTestKey rather than TestKey.
     */
    object button : DynamicTestKey()
}

object brandKit {
    /**
     * These are the keys of the widgets inside a brand-kit cell. They are separate from the
     * screen-level brandKit.button keys below, even where a widget kind repeats.
     */
    object cell {
        object button {
            object options : TestKey()
            object accept : TestKey()
        }
        object textField {
            object name : TestKey()
        }
    }
    object button {
        object removeBackground : TestKey()
        object createDesign : TestKey()
        object edit : TestKey()
        object view : TestKey()
        object download : TestKey()
        object editName : TestKey()
        object remove : TestKey()
    }
    /**
     * fontList is a key in its own right and also encloses the key of its add button. Both
     * brandKit.fontList and brandKit.fontList.button.add can be used.
     */
    object fontList : TestKey() {
        object button {
            object add : TestKey()
        }
    }
    object textList : TestKey()
    object imageList : TestKey()
    object logoList : TestKey()
    object videoList : TestKey()
    object elementList : TestKey()
    object colorList : TestKey()
}

object textEditor {
    object textField {
        object text : TestKey()
    }

    object button {
        object font : TestKey()
        object close : TestKey()
    }
}
