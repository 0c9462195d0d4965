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

object elementPicker {
    object textField {
        object search : TestKey()
    }

    object button {
        object clearSearch : TestKey()
        object brandKit : TestKey()
        object companyAssets : TestKey()
        object sticker : TestKey()
        object shape : TestKey()
        object gallery : TestKey()
        object more : TestKey()
    }
}

object textPicker {
    object textField {
        object search : TestKey()
    }

    object button {
        object clearSearch : TestKey()
        object mls : TestKey()
        object text : TestKey()
        object brandKit : TestKey()
        object companyAssets : TestKey()
        object addHeading : TestKey()
        object addSubheading : TestKey()
        object addBodyText : TestKey()
    }

    object textBannerList : TestKey()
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
