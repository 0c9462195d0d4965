package com.dorderio.app.utilities.test

/*
 * The test keys of the screens, each named by its path: editProfile.textField.code.
 */

object editProfile {
    object textField {
        object code : TestKey()
    }
}

object settings {
    object button {
        object resendCode : TestKey()
    }
}

object popup {
    object button {
        object ok : TestKey()
    }
}

object openDownloadedFile {
    object button : DynamicTestKey()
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
