/*
 * Checks the company helpers against the user JSON that signIn stores. It covers whether the
 * current company grants a permission, which of several companies is being worked in, and whether
 * a personal account is offered the business upsell. Each check signs in a new user, so the
 * helpers read only that user's company data.
 */
package com.dorderio.app

import com.dorderio.app.utilities.businessUpsellEnabled
import com.dorderio.app.utilities.companyOrCache
import com.dorderio.app.utilities.hasCompanyPermission
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isPersonalAccount
import com.dorderio.app.utilities.isTeamMember
import com.dorderio.app.utilities.selectCompany
import com.dorderio.app.utilities.userCompany
import com.dorderio.core.base.appContext
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CompanyTest : AppTest() {
    /**
     * Every company built here is on the business plan; only its id, name and permission strings
     * differ.
     */
    private fun company(id: Long, name: String, vararg permissions: String) =
        JSONObject().put("id", id).put("name", name).put("plan", "business").put("permissions", JSONArray(permissions.toList()))

    /**
     * As LogoOptions and BrandKitElements ask before the workspace assets are changed.
     */
    private fun managesWorkspaceAssets() = isInCompanyFlow && hasCompanyPermission("assets_manage")

    @Test
    fun onlyMembersWithThePermissionManageTheWorkspaceAssets() {
        // A different permission, seats_manage, does not grant managing the workspace assets.
        signIn(user("u1", "free").put("company", company(1, "Acme", "seats_manage")))
        assertFalse(managesWorkspaceAssets())
        signIn(user("u2", "free").put("company", company(1, "Acme", "assets_manage")))
        assertTrue(managesWorkspaceAssets())
    }

    @Test
    fun theSelectedCompanyIsTheOneWorkedIn() = runBlocking {
        val acme = company(1, "Acme", "assets_manage")
        signIn(user("u1", "free").put("company", acme).put("companies", JSONArray().put(acme).put(company(2, "Brill"))))
        // Selecting company 2 moves the helpers to the second company, which has no permissions.
        // The first is still found by id through companyOrCache.
        appContext.selectCompany(2)
        assertEquals("Brill", userCompany()!!.name)
        assertFalse(managesWorkspaceAssets())
        assertEquals("Acme", companyOrCache(1).name)
    }

    @Test
    fun theBusinessUpsellSkipsTeamMembers() {
        // As LicensePaymentScreen decides whether a personal account is offered a workspace of its own.
        signIn(user("u1", "free").put("companies", JSONArray().put(company(1, "Acme"))))
        // Being listed in a companies array makes the user a team member, so the upsell is
        // skipped; the second user has no companies and gets it.
        assertFalse(businessUpsellEnabled() && isPersonalAccount() && !isTeamMember())
        signIn(user("u2", "free"))
        assertTrue(businessUpsellEnabled() && isPersonalAccount() && !isTeamMember())
    }
}
