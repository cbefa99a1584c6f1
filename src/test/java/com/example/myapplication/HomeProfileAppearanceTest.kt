/*
 * Covers the home screen's profile summary, editing the profile (nickname, avatar picture, an
 * empty Chinese name) and the appearance screen's choice of border and badges. openProfile signs
 * in, taps 修改個人資料 and waits until an editable field holding 美美 exists, so the form has loaded its
 * values. It returns the activity scenario for tests that must answer the image picker. Saved
 * results are checked by fetching the user through UserRepository.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import com.example.myapplication.repository.UserRepository
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeProfileAppearanceTest {
    @get:Rule(order = 0) val server = StandInRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private fun openProfile() = compose.startSignedIn("amy@example.com", "secret123").also {
        compose.tap("修改個人資料")
        compose.waitUntil(15_000) {
            // hasSetTextAction picks the text field rather than any other node showing 美美, such as
            // a label.
            compose.onAllNodes(hasText("美美") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun homeShowsNamesPointsAndEnrolments() {
        compose.startSignedIn("amy@example.com", "secret123")
        compose.waitForText("新年聯歡會")
        listOf("陳美美", "Amy Chan", "積分：1200", "粵曲入門班").forEach {
            // Substring matching, since these values appear inside longer lines.
            compose.onNodeWithText(it, substring = true).assertExists()
        }
    }

    @Test
    fun editedNicknameIsSavedAndShownOnHome() {
        openProfile()
        compose.onNode(hasText("美美") and hasSetTextAction()).performTextReplacement("小美")
        compose.tap("保存修改")
        compose.waitForText("昵稱：小美")
    }

    @Test
    fun pickedPictureIsUploadedAsTheAvatarOnSave() {
        val scenario = openProfile()
        compose.tap("選擇圖片")
        val picture = File("stubs/badge_1.png").absoluteFile
        scenario.onActivity {
            // The picker intent exists only after the tap on 選擇圖片. receiveResult returns the PNG's
            // file URI to the activity as a successful pick.
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        compose.tap("保存修改")
        compose.waitForToast("資料已更新")
        val avatar = runBlocking { UserRepository().getUser("amy@example.com").getOrThrow() }.avatar
        // avatar holds a URL, and the bytes it serves must equal the picked file's bytes exactly.
        assertArrayEquals(picture.readBytes(), URL(avatar).readBytes())
    }

    @Test
    fun emptyChineseNameIsRefused() {
        openProfile()
        // Clearing the field holding 陳美美 leaves the Chinese name empty, which must be refused on
        // save.
        compose.onNode(hasText("陳美美") and hasSetTextAction()).performTextClearance()
        compose.tap("保存修改")
        compose.waitForToast("請填寫中文姓名和英文姓名", "中文名不能為空")
    }

    @Test
    fun chosenBorderAndBadgesAreSavedUpToFive() {
        compose.startSignedIn("amy@example.com", "secret123")
        compose.tap("外觀設定")
        compose.waitForText("人氣之星")
        compose.waitForText("經典邊框")
        // 已展示 3 個，再加 2 個到上限，第 6 個不被加入
        listOf("經典邊框", "首次報名", "活動達人", "人氣之星").forEach { compose.tap(it) }
        // Waits until 活動達人, the fifth badge, shows as selected before checking that the sixth
        // stayed off.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("活動達人") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("人氣之星").assertIsNotSelected()
        compose.tap("保存")
        compose.waitForToast("已保存")
        val user = runBlocking { UserRepository().getUser("amy@example.com").getOrThrow() }
        // After saving, border 1 and exactly badges 1 to 5 must be stored.
        assertEquals(1, user.selectedBorder?.id)
        assertEquals(setOf(1, 2, 3, 4, 5), user.badges.orEmpty().map { it.id }.toSet())
    }
}
