/*
 * Checks three lists that depend on who is signed in: tutorial videos limited by the member's
 * groups, a member's own recorded videos, and the gift catalogue with its point price. Each test
 * signs in and opens one tab. It then waits for an item that must be present and checks one that
 * must or must not be there.
 */
package com.example.myapplication

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideosAndGiftsTest {
    @get:Rule(order = 0) val server = StandInRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    @Test
    fun tutorialVideosFollowTheMembersGroups() {
        compose.startSignedIn("amy@example.com", "secret123")
        compose.onNodeWithText("教學視頻").performClick()
        compose.waitForText("呼吸技巧進階")
        compose.onNodeWithText("發聲練習入門").assertExists()
        // Hidden for amy: 合唱團分部練習 is expected to lie outside her groups.
        compose.onNodeWithText("合唱團分部練習").assertDoesNotExist()
    }

    @Test
    fun myVideosListOnlyTheMembersOwn() {
        compose.startSignedIn("ben@example.com", "secret456")
        compose.onNodeWithText("我的視頻").performClick()
        compose.waitForText("合唱練習錄影")
        // 期末表演 is expected to belong to another member, so it must not appear for ben.
        compose.onNodeWithText("期末表演").assertDoesNotExist()
    }

    @Test
    fun giftsListTheSeededGifts() {
        compose.startSignedIn("amy@example.com", "secret123")
        compose.onNodeWithText("禮品中心").performClick()
        compose.waitForText("保溫杯")
        compose.onNodeWithText("所需積分：300").assertExists()
    }
}
