/*
 * Checks the course tab: which courses are listed, that enrolling needs a slot choice when a
 * course has several slots, enrolment by course package, a failing package lookup, and an online
 * enrolment that opens a payment link. openCourse signs in and leaves the test on a course's
 * detail page with the 報名課程 button showing. Results are checked both on screen and by asking
 * UserRepository directly for user 1's enrolments.
 */
package com.example.myapplication

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication.repository.UserRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoursesTest {
    @get:Rule(order = 0) val server = StandInRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private fun openCourse(email: String, password: String, name: String) {
        compose.startSignedIn(email, password)
        compose.onNodeWithText("課程").performClick()
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.waitForText("報名課程")
    }

    @Test
    fun listShowsAnActiveCourseAndHidesAFinishedOne() {
        compose.startSignedIn("amy@example.com", "secret123")
        compose.onNodeWithText("課程").performClick()
        compose.waitForText("流行曲演唱班")
        compose.onNodeWithText("聲樂基礎班").assertExists()
        compose.onNodeWithText("粵曲入門班").assertDoesNotExist()
    }

    @Test
    fun severalSlotsNeedAChoiceThenAPackageMemberEnrols() {
        openCourse("amy@example.com", "secret123", "流行曲演唱班")
        // The button stays disabled until one of the slots is picked.
        compose.onNodeWithText("報名課程").assertIsNotEnabled()
        compose.onNodeWithText("2099-03-08 19:00:00").performClick()
        compose.onNodeWithText("報名課程").assertIsEnabled()
        compose.tap("報名課程")
        compose.waitForToast("報名成功！已使用課程套票")
        // Reads the enrolments back through the repository rather than the screen. User id "1" is
        // the account signed in as amy in these tests.
        val enrolled = runBlocking { UserRepository().getUserCourseEnrollments("1") }.getOrThrow()
        assertTrue(enrolled.any { it.courseId == 1 && it.courseName == "流行曲演唱班" })
    }

    @Test
    fun failedPackageLookupStopsTheEnrolment() {
        // The whole enrolment attempt runs inside use, so whatever failingPath set up is closed
        // before the repository check below reads the enrolments.
        failingPath("get_user_packages.php").use {
            openCourse("amy@example.com", "secret123", "流行曲演唱班")
            compose.onNodeWithText("2099-03-08 19:00:00").performClick()
            compose.tap("報名課程")
            compose.waitForToast("報名失敗：服务器响应错误")
        }
        val enrolled = runBlocking { UserRepository().getUserCourseEnrollments("1") }.getOrThrow()
        // No enrolment in course 1 may remain after the refused attempt.
        assertTrue(enrolled.none { it.courseId == 1 })
    }

    @Test
    fun onlineEnrolmentOpensThePaymentLink() {
        openCourse("ben@example.com", "secret456", "聲樂基礎班")
        compose.tap("報名課程")
        compose.waitForToast("報名成功，請完成支付")
        // Takes the next activity intent recorded by the application's shadow. It must be a VIEW
        // intent whose URL carries the new enrolment id.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString!!.contains("pay.php?enrollment_id="))
    }
}
