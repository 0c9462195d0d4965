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
    object button : DynamicTestKey()
}
