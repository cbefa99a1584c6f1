package com.example.myapplication

import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule(order = 0) val server = StandInRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    @Test
    fun withoutSavedUserShowsSignInThenSavedUserStartsOnTheSevenTabs() {
        val first = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("會員登入")
        compose.screenshot(first, "start.png")
        first.close()

        compose.startSignedIn("amy@example.com", "secret123").close()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("首頁")
        listOf("課程", "活動", "教學視頻", "我的視頻", "禮品中心", "交流中心").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }
}
