/*
 * Looks up a company by id by delegating entirely to findCompany.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Company

fun companyOrCache(id: Long): Company = findCompany(id)
