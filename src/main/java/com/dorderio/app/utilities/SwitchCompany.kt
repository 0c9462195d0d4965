/*
 * Makes another company active: selects it by id, stores its data in Config, then restarts the
 * app.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Company
import com.dorderio.core.base.Config

suspend fun switchCompany(context: Context, id: Long, company: Company) {
    context.selectCompany(id)

    Config.setCompany(company.data)

    Dorderio.instance().restart()
}
