/*
 * Pins how UserRepository turns an HTTP status and JSON body into a Result: which bodies count as
 * success, which messages it raises, and where it falls back. A local HttpServer on a free port
 * answers every path with the current code and body, and api.base.url points at it. answer sets
 * both values and then runs one repository call to completion. JUnit makes a fresh instance for
 * each test, and so a fresh server, which stop closes afterwards.
 */
package com.example.myapplication

import com.example.myapplication.repository.UserRepository
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** UserRepository's status rules, against a server that answers each call with the given body. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    /**
     * Shared between the test thread and the server's handler: answer writes them before each
     * call, and each request reads them.
     */
    private var code = 200
    private var body = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
        // Port 0 lets the system choose a free port. The property holds the port actually bound
        // and is cleared in stop.
        System.setProperty("api.base.url", "http://127.0.0.1:${address.port}/")
    }

    @After fun stop() {
        server.stop(0)
        System.clearProperty("api.base.url")
    }

    /**
     * runBlocking holds the test thread until the call's Result is ready, so code and body stay
     * set for the whole request.
     */
    private fun <T> answer(json: String, status: Int = 200, call: suspend UserRepository.() -> Result<T>): Result<T> {
        code = status
        body = json
        return runBlocking { UserRepository().call() }
    }

    private val user = """{"id":"7","email":"e@x","cname":"甲","ename":"A","wallet_balance":0,"points":0}"""

    @Test
    fun loginNeedsAUserAndPassesTheServersWordsOn() {
        assertEquals("7", answer("""{"data":$user}""") { login("e@x", "p") }.getOrThrow().id)
        // A success status without data must fail with 登录失败. A 401 must fail with the status code
        // and the raw body in the message.
        assertEquals("登录失败", answer("""{"status":"success"}""") { login("e@x", "p") }.exceptionOrNull()?.message)
        val http = answer("""{"message":"no"}""", 401) { login("e@x", "p") }.exceptionOrNull()?.message
        assertEquals("服务器响应错误: 401 - {\"message\":\"no\"}", http)
    }

    @Test
    fun profileUpdateWithoutAUserAsksForARefetch() {
        // An error status carrying 更新成功 and null data must come back as the refetch message. An
        // error with a blank message must give the generic failure text.
        val result = answer("""{"status":"error","message":"更新成功","data":null}""") {
            updateProfile("7", "甲", "A", null, null, null, null, null)
        }
        assertEquals("更新成功，但需要重新获取用户信息", result.exceptionOrNull()?.message)
        val refused = answer("""{"status":"error","message":"  "}""") {
            updateProfile("7", "", "A", null, null, null, null, null)
        }
        assertEquals("更新个人资料失败，請稍後再試", refused.exceptionOrNull()?.message)
    }

    @Test
    fun enrolmentNeedsExactlySuccessAndEventsFollowTheErrorFlag() {
        // A body without status "success" must fail enrolment even with HTTP 200. With that
        // status, payment_url is read from the data map.
        assertTrue(answer("""{"message":"ok"}""") { enrollCourse("7", 1) }.isFailure)
        val paid = answer("""{"status":"success","data":{"enrollment_id":3,"course_id":1,"user_id":"7","created_at":"","payment_url":"http://pay"}}""") {
            enrollCourse("7", 1, paymentMethod = "online")
        }
        assertEquals("http://pay", paid.getOrThrow()["payment_url"])
        // Event registration is judged by the error flag: error true must give 活动报名失败.
        assertEquals("活动报名失败", answer("""{"error":true}""") { registerEvent("7", 1, 2, 5.0) }.exceptionOrNull()?.message)
    }

    @Test
    fun groupsFallBackToNoneWhenTheServerFails() {
        // A 500 with a body that is not JSON must still yield success with an empty list.
        assertEquals(emptyList<Any>(), answer("oops", 500) { getUserGroups("7") }.getOrThrow())
    }
}
