/*
 * Drives the community tab of the signed-in app through Compose semantics: an entry list with a
 * yearly ranking, one entry's songs with playback, likes on an open and on a closed entry, and a
 * song upload through the system file picker. Each test signs in first. openEntry then walks from
 * the tab to one entry and waits for a known song line before the test acts. The server rule has
 * the lower order, so it is set up before the Compose rule and torn down after it.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityTest {
    @get:Rule(order = 0) val server = StandInRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * Waits for the entry title before clicking it and for firstSong afterwards, so callers can
     * act on the entry's song list as soon as this returns.
     */
    private fun openEntry(title: String, firstSong: String) {
        compose.onNodeWithText("交流中心").performClick()
        compose.waitForText(title)
        compose.onNodeWithText(title).performClick()
        compose.waitForText(firstSong)
    }

    @Test
    fun entriesAndYearlyRankingShow() {
        compose.startSignedIn("amy@example.com", "secret123")
        compose.onNodeWithText("交流中心").performClick()
        compose.waitForText("會員歌唱分享")
        compose.onNodeWithText("聖誕金曲大賽").assertExists()
        // Ranking lines carry their place as a number prefix: 嘉欣 is expected at place 1 and 美美 at
        // place 2.
        compose.waitForText("1. 嘉欣")
        compose.onNodeWithText("2. 美美").assertExists()
    }

    @Test
    fun openedEntryListsItsSongsAndPlayTurnsIntoPause() {
        val url = System.getProperty("api.base.url") + "files/sample.wav"
        // Robolectric's media player rejects a data source it has no MediaInfo for, so the sample
        // URL is registered with a 1000 ms duration and no preparation delay. The string must
        // equal the one the app hands to the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 0))
        compose.startSignedIn("amy@example.com", "secret123")
        openEntry("會員歌唱分享", "月亮代表我的心")
        compose.onNodeWithText("海闊天空").assertExists()
        // Clicks the second node described 播放. The wait below passes once any node is described
        // 暫停, and it gives up after 15 seconds.
        compose.onAllNodesWithContentDescription("播放")[1].performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("暫停").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun likeRaisesTheCountOnceAndAClosedEntryTakesNoLike() {
        compose.startSignedIn("amy@example.com", "secret123")
        openEntry("會員歌唱分享", "美美 · 2 讚")
        // The song line reading 美美 · 2 讚 must read 3 讚 after one click. The same button must then
        // be disabled, so a second like cannot be given.
        compose.onAllNodesWithContentDescription("點讚")[0].performClick()
        compose.waitForText("美美 · 3 讚")
        compose.onAllNodesWithContentDescription("點讚")[0].assertIsNotEnabled()

        compose.onNodeWithContentDescription("返回").performClick()
        // 聖誕金曲大賽 is the closed entry here: its first like button must already be disabled without
        // any click.
        compose.onNodeWithText("聖誕金曲大賽").performClick()
        compose.waitForText("聖誕快樂")
        compose.onAllNodesWithContentDescription("點讚")[0].assertIsNotEnabled()
    }

    @Test
    fun submittedSongJoinsTheActiveEntryBackOnTheCommunityTab() {
        val scenario = compose.startSignedIn("amy@example.com", "secret123")
        openEntry("會員歌唱分享", "月亮代表我的心")
        compose.onNodeWithText("提交歌曲").performClick()
        compose.waitForText("歌曲名稱")
        compose.typeInto("歌曲名稱", "新的歌")
        compose.onNodeWithText("選擇音訊檔案").performClick()
        // Must follow the click on 選擇音訊檔案, because the picker intent is taken from the activity's
        // record of intents started for a result. receiveResult hands the chosen file back as a
        // successful pick.
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val picked = Intent().setData(Uri.fromFile(File("stubs/sample.wav").absoluteFile))
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
        }
        compose.waitForText("已選擇", substring = true)
        compose.onNodeWithText("提交").performClick()
        // The new song must join the open entry with zero likes, and the latest toast must read
        // 上載成功.
        compose.waitForText("美美 · 0 讚")
        compose.onNodeWithText("新的歌").assertExists()
        assertEquals("上載成功", ShadowToast.getTextOfLatestToast())
    }
}
