/*
 * Exercises the sign-in screen without a saved user. It covers a wrong password, registering and
 * then signing in with the new account, registering an email already in use, and the
 * forgotten-password request for a known and an unknown address. openSignIn launches the app and
 * waits for the sign-in title, and every test starts there. Messages are matched as the text the
 * screen shows.
 */
package com.example.myapplication

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0) val server = StandInRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private fun openSignIn() {
        launchApp()
        compose.waitForText("會員登入")
    }

    @Test
    fun wrongPasswordShowsTheServersRefusalAndStaysOnSignIn() {
        openSignIn()
        compose.typeInto("電郵", "amy@example.com")
        compose.typeInto("密碼", "wrong")
        compose.onNodeWithText("登入").performClick()
        compose.waitForText("電郵或密碼錯誤")
        // The home tab's absence shows that the refused sign-in left the app on the sign-in
        // screen.
        compose.onNodeWithText("首頁").assertDoesNotExist()
    }

    @Test
    fun registerThenSignInWithTheNewAccount() {
        openSignIn()
        compose.onNodeWithText("還沒有帳號？註冊").performClick()
        compose.waitForText("註冊新帳號")
        compose.typeInto("英文名", "Dora Lam")
        compose.typeInto("中文名", "林朵朵")
        compose.typeInto("電郵", "dora@example.com")
        compose.typeInto("密碼", "pass789")
        compose.onNodeWithText("註冊").performClick()
        // A successful registration returns to the sign-in screen, where the new credentials must
        // open 首頁.
        compose.waitForText("會員登入")
        compose.typeInto("電郵", "dora@example.com")
        compose.typeInto("密碼", "pass789")
        compose.onNodeWithText("登入").performClick()
        compose.waitForText("首頁")
    }

    @Test
    fun registeringATakenEmailIsRefused() {
        openSignIn()
        compose.onNodeWithText("還沒有帳號？註冊").performClick()
        compose.waitForText("註冊新帳號")
        // Only email and password are filled, so the taken address alone must make the
        // registration fail.
        compose.typeInto("電郵", "amy@example.com")
        compose.typeInto("密碼", "another")
        compose.onNodeWithText("註冊").performClick()
        compose.waitForText("此電郵已被註冊")
    }

    @Test
    fun forgotPasswordAnswersAKnownEmailAndRefusesAnUnknownOne() {
        openSignIn()
        compose.typeInto("電郵", "ben@example.com")
        compose.onNodeWithText("忘記密碼？").performClick()
        compose.waitForText("重設密碼的電郵已發送至 ben@example.com")
        // The same field is reused for an address the server does not know.
        compose.typeInto("電郵", "x")
        compose.onNodeWithText("忘記密碼？").performClick()
        compose.waitForText("找不到此電郵")
    }
}
