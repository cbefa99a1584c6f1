package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import stubs.ApiStandIn

/** Starts the API stand-in on a free port of 127.0.0.1 and points the app at it. */
class StandInRule : ExternalResource() {
    lateinit var standIn: ApiStandIn
    override fun before() {
        standIn = ApiStandIn(File("stubs/seed.json"))
        System.setProperty("api.base.url", "http://127.0.0.1:${standIn.start(0)}/")
    }
    override fun after() {
        standIn.stop()
        System.clearProperty("api.base.url")
    }
}

/**
 * The compose test's default effect dispatcher is unconfined, so a coroutine resumes on OkHttp's
 * thread where the app's Toasts cannot run; a standard test dispatcher resumes it on the main
 * thread, as the app's own dispatcher does.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(effectContext = StandardTestDispatcher())

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.typeInto(label: String, text: String) =
    onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

/** Starts the app and signs in through the sign-in screen, as a member does. */
fun ComposeTestRule.startSignedIn(email: String, password: String): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitForText("會員登入")
    typeInto("電郵", email)
    typeInto("密碼", password)
    onNodeWithText("登入").performClick()
    waitForText("首頁")
    return scenario
}

/** Draws the activity's window into a PNG under target/screenshots/. */
fun ComposeTestRule.screenshot(scenario: ActivityScenario<MainActivity>, name: String) {
    waitForIdle()
    scenario.onActivity { activity ->
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
