/*
 * Declares the picker screens' test keys as nested singleton objects, grouped by screen and then
 * by widget kind. Names repeat across screens and groups without clashing, because each key is
 * qualified by its enclosing objects. Most keys extend TestKey, and the fontPicker buttons in one
 * group extend DynamicTestKey.
 */
package com.dorderio.app.utilities.test

/*
 * The test keys of the pickers and the brand kit, each named by its path: fontPicker.button.addNew.
 */

object fontPicker {
    object button {
        object addNew : TestKey()
        object language : TestKey()
        /**
         * The four keys from here on are DynamicTestKeys. The expand key inside
         * fontPicker.cell.button is a plain TestKey and a separate object, despite sharing the
         * name.
         */
        object use : DynamicTestKey()
        object useBrandKit : DynamicTestKey()
        object expand : DynamicTestKey()
        object expandBrandKit : DynamicTestKey()
    }

    object cell {
        object button {
            object expand : TestKey()
        }
    }

    object fontList : TestKey()

    /**
     * slider.textSize and textField.textSize are two distinct keys for the two controls that set
     * the text size.
     */
    object slider {
        object textSize : TestKey()
    }

    object textField {
        object search : TestKey()
        object textSize : TestKey()
    }
}

object imagePicker {
    object button {
        object svg : TestKey()
        object gif : TestKey()
        object takeAPhoto : TestKey()
        object pickFromGallery : TestKey()
        object useLinkFromClipboard : TestKey()
        object googlePhotos : TestKey()
        object googleDrive : TestKey()
        object oneDrive : TestKey()
        object dropBox : TestKey()
    }

    /**
     * Here imageList only groups the gallery key and is not a key itself. Contrast
     * textPicker.textBannerList, which is.
     */
    object imageList {
        object gallery : TestKey()
    }
}

object videoPicker {
    object button {
        object addFade : TestKey()
        object gif : TestKey()
        object recordAVideo : TestKey()
        object pickFromGallery : TestKey()
        object youTube : TestKey()
        object googlePhotos : TestKey()
        object googleDrive : TestKey()
        object oneDrive : TestKey()
        object dropBox : TestKey()
    }
}

object audioPicker {
    object button {
        object recordAudio : TestKey()
        object pickFromGallery : TestKey()
        object useLinkFromClipboard : TestKey()
        object googleDrive : TestKey()
        object oneDrive : TestKey()
        object dropBox : TestKey()
    }
}

object elementPicker {
    object button {
        /**
         * Inside elementPicker.button, the name brandKit refers to this nested key. It shadows the
         * package-level brandKit object that holds the brand-kit screen's keys.
         */
        object brandKit : TestKey()
        object companyAssets : TestKey()
        object gallery : TestKey()
        object more : TestKey()
        object shape : TestKey()
        object sticker : TestKey()
        object svg : TestKey()
        object clearSearch : TestKey()
        object pickFromGallery : TestKey()
        object useLinkFromClipboard : TestKey()
        object googleDrive : TestKey()
        object oneDrive : TestKey()
        object dropBox : TestKey()
    }

    object imageList {
        object gallery : TestKey()
    }

    object textField {
        object search : TestKey()
    }
}

object textPicker {
    object button {
        object addHeading : TestKey()
        object addSubheading : TestKey()
        object addBodyText : TestKey()
        object brandKit : TestKey()
        object companyAssets : TestKey()
        object mls : TestKey()
        object text : TestKey()
        object clearSearch : TestKey()
    }

    object textBannerList : TestKey()

    object textField {
        object search : TestKey()
    }
}


/**
 * The resize button's key is reached as resize.button.resize. The outer resize is the screen and
 * the inner one is the key.
 */
object resize {
    object button {
        object resize : TestKey()
    }

    object dropDown {
        object unit : TestKey()
    }

    object textField {
        object width : TestKey()
        object height : TestKey()
    }
}
