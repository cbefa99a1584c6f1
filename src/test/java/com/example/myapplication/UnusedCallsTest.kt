package com.example.myapplication

import com.example.myapplication.network.RetrofitClient
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
    fun instructorsAppVersionAndAvatarUpload() = runBlocking {
        val api = RetrofitClient.apiService
        assertTrue(api.getInstructors().body()!!.data!!.isNotEmpty())
        assertTrue(api.checkAppVersion().body()!!.data!!.latestVersion.isNotBlank())
        val png = byteArrayOf(1, 2, 3, 4)
        val upload = api.uploadAvatar(
            mapOf("user_id" to "1", "image_base64" to Base64.getEncoder().encodeToString(png), "file_name" to "a.png")
        ).body()!!
        assertEquals("success", upload.status)
        assertArrayEquals(png, URL(upload.data!!.avatar_url).readBytes())
    }
}
