/*
 * Calls two ApiService endpoints directly through RetrofitClient while the rule's server runs. The
 * !! chains fail the test if a response has no body or no data. The instructor list must be
 * non-empty and the latest version must be non-blank.
 */
package com.example.myapplication

import com.example.myapplication.network.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ApiService calls that no screen makes still work as calls. */
@RunWith(RobolectricTestRunner::class)
class UnusedCallsTest {
    @get:Rule val server = StandInRule()

    @Test
    fun instructorsAndAppVersion() = runBlocking {
        val api = RetrofitClient.apiService
        assertTrue(api.getInstructors().body()!!.data!!.isNotEmpty())
        assertTrue(api.checkAppVersion().body()!!.data!!.latestVersion.isNotBlank())
    }
}
