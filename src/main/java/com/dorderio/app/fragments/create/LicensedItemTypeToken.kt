/*
 * Gives Gson the EditableMedia type through this subclass's type argument.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.EditableMedia
import com.google.gson.reflect.TypeToken

class LicensedItemTypeToken : TypeToken<EditableMedia>()
