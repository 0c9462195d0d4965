/*
 * Calls the account, user and content repositories directly against the test backend, inside
 * runBlocking so each suspend call finishes before its assertion. The tests cover turning a
 * temporary account into a registered one, keeping cached industries once the server is gone, and
 * reading the number of referral links left.
 */
package com.dorderio.app

import com.dorderio.app.model.Cache
import com.dorderio.app.network.model.ServerResult
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isTemporaryAccount
import com.dorderio.app.utilities.userId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RepositoryTest : AppTest() {
    @Test
    fun aTemporaryAccountRegistersWithTheMailedCode() = runBlocking {
        assertTrue(Dorderio.accountRepository.ensureSignedIn())
        assertTrue(isSignedIn() && isTemporaryAccount)
        val temporaryId = userId
        val users = Dorderio.userRepository()
        assertTrue(users.requestValidationCode("ann@mail.example", AppConfig.clientKey()).success)
        // The server rejects this typed code with 400.
        assertEquals(400, users.registerWithCode("ann@mail.example", "000000", "secret").code)
        val registered = users.registerWithCode("ann@mail.example", backend.mailbox["ann@mail.example"]!!, "secret")
        // Registering keeps the temporary account's id instead of creating a new user.
        assertEquals(temporaryId, registered.result!!.getJSONObject("user").getString("id"))
        // Registering again with the same code and address is refused with 409.
        assertEquals(409, users.registerWithCode("ann@mail.example", backend.mailbox["ann@mail.example"]!!, "secret").code)
    }

    @Test
    fun industriesComeFromTheServerAndStayOnFailure() = runBlocking {
        Dorderio.repository.fetchIndustries("en")
        assertEquals("restaurants", Cache.industries!!.first().subDomain)
        backend.stop()
        Dorderio.repository.fetchIndustries("en")
        // The second fetch fails after backend.stop(), and the cache still holds the 4 entries
        // from the first fetch.
        assertEquals(4, Cache.industries!!.size)
        // Signing in needs the server too, so it reports false.
        assertFalse(Dorderio.accountRepository.ensureSignedIn())
    }

    @Test
    fun referralStatusCountsTheLinksLeft() = runBlocking {
        signIn(user("u1", "free").put("referrals_left", 3))
        assertEquals(3, (Dorderio.repository.fetchReferralStatus() as ServerResult.Success).value)
    }
}
