package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ApiStandIn

/**
 * Starts the API stand-in on a free port of 127.0.0.1 and points the app at it, unless
 * api.base.url is given on the command line (the README's start, against a running stand-in).
 */
class StandInRule : ExternalResource() {
    private var standIn: ApiStandIn? = null
    override fun before() {
        if (System.getProperty("api.base.url") != null) return
        standIn = ApiStandIn(File("stubs/seed.json")).also {
            System.setProperty("api.base.url", "http://127.0.0.1:${it.start(0)}/")
        }
    }
    override fun after() {
        // An activity left open keeps its compositions, which stop the next test's compose rule
        // from ever getting idle.
        launched.forEach { runCatching { it.close() } }
        launched.clear()
        standIn?.stop() ?: return
        System.clearProperty("api.base.url")
    }
}

/**
 * Puts a front before the stand-in that answers [path] with HTTP 500, as a failed call does, and
 * hands every other request on; closing it points the app back at the stand-in.
 */
fun failingPath(path: String): AutoCloseable {
    val target = System.getProperty("api.base.url")
    val front = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    front.createContext("/") { exchange ->
        try {
            if (exchange.requestURI.path.endsWith(path)) return@createContext exchange.sendResponseHeaders(500, -1)
            val call = URL(target + exchange.requestURI.toString().removePrefix("/")).openConnection() as HttpURLConnection
            call.requestMethod = exchange.requestMethod
            exchange.requestHeaders.getFirst("Content-Type")?.let { call.setRequestProperty("Content-Type", it) }
            val body = exchange.requestBody.readBytes()
            if (body.isNotEmpty()) call.apply { doOutput = true }.outputStream.use { it.write(body) }
            val code = call.responseCode
            val answer = (if (code >= 400) call.errorStream else call.inputStream)?.readBytes() ?: ByteArray(0)
            exchange.sendResponseHeaders(code, if (answer.isEmpty()) -1 else answer.size.toLong())
            exchange.responseBody.write(answer)
        } finally {
            exchange.close()
        }
    }
    front.start()
    System.setProperty("api.base.url", "http://127.0.0.1:${front.address.port}/")
    return AutoCloseable { System.setProperty("api.base.url", target); front.stop(0) }
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Starts the app as its launcher does; StandInRule closes it after the test. */
fun launchApp(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { launched += it }

/**
 * The compose test's default effect dispatcher is unconfined, so a coroutine resumes on OkHttp's
 * thread where the app's Toasts cannot run; a standard test dispatcher resumes it on the main
 * thread, as the app's own dispatcher does.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(effectContext = StandardTestDispatcher())

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Reading the screen in the condition lets the test dispatcher run the app's queued coroutines. */
fun ComposeTestRule.waitForToast(vararg texts: String) = try {
    waitUntil(15_000) { waitForIdle(); ShadowToast.getTextOfLatestToast() in texts }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("expected toast ${texts.toList()}, latest: '${ShadowToast.getTextOfLatestToast()}'")
}

/** Clicks through the semantics action, so a node below the fold needs no scrolling first. */
fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

fun ComposeTestRule.typeInto(label: String, text: String) =
    onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

/** Starts the app and signs in through the sign-in screen, as a member does. */
fun ComposeTestRule.startSignedIn(email: String, password: String): ActivityScenario<MainActivity> {
    val scenario = launchApp()
    waitForText("會員登入")
    typeInto("電郵", email)
    typeInto("密碼", password)
    onNodeWithText("登入").performClick()
    waitForText("首頁")
    return scenario
}

/**
 * Draws the activity's window into a PNG under target/screenshots/. The host draws only here, so
 * a first pass starts Coil's crossfades and the second, a second later, shows the loaded images.
 */
fun ComposeTestRule.screenshot(scenario: ActivityScenario<MainActivity>, name: String) {
    waitForIdle()
    scenario.onActivity { activity ->
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
