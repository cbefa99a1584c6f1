/*
 * Checks event sign-up: listing, the price recorded for a valid member and for an expired one, an
 * event without time slots, and a full event. register signs in, opens the named event and taps
 * 交稿報名. Each test then waits for the outcome and, where the price matters, reads it back with
 * pricePaid.
 */
package com.example.myapplication

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.myapplication.repository.UserRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    @get:Rule(order = 0) val server = StandInRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private fun register(email: String, password: String, event: String) {
        compose.startSignedIn(email, password)
        compose.onNodeWithText("活動").performClick()
        compose.waitForText(event)
        compose.onNodeWithText(event).performClick()
        compose.waitForText("交稿報名")
        compose.tap("交稿報名")
    }

    /**
     * single fails unless exactly one of the user's event enrolments has this eventId, so a
     * duplicate registration also fails the test.
     */
    private fun pricePaid(userId: String, eventId: Int) =
        runBlocking { UserRepository().getUserEventEnrollments(userId) }.getOrThrow().single { it.eventId == eventId }.price

    @Test
    fun listShowsAnActiveEventAndHidesAFinishedOne() {
        compose.startSignedIn("amy@example.com", "secret123")
        compose.onNodeWithText("活動").performClick()
        compose.waitForText("年度音樂會")
        compose.onNodeWithText("新年聯歡會").assertDoesNotExist()
    }

    @Test
    fun memberRegistersAtMemberPriceAndTheEventShowsEnrolled() {
        register("amy@example.com", "secret123", "年度音樂會")
        compose.waitForToast("報名成功")
        // The zero delta demands an exact match. Amy, user 1, must be recorded at 200.0 for event
        // 1, while ben, user 2, is expected to pay 300.0 for the same event below.
        assertEquals(200.0, pricePaid("1", 1), 0.0)
        // Reopening the event must now show the already-enrolled notice.
        compose.onNodeWithText("年度音樂會").performClick()
        compose.waitForText("您已報名此活動")
    }

    @Test
    fun expiredMemberIsChargedTheRegularPrice() {
        register("ben@example.com", "secret456", "年度音樂會")
        compose.waitForToast("報名成功")
        assertEquals(300.0, pricePaid("2", 1), 0.0)
    }

    @Test
    fun eventWithoutTimeSlotsRegisters() {
        register("amy@example.com", "secret123", "親子音樂日")
        compose.waitForToast("報名成功")
        assertEquals(90.0, pricePaid("1", 4), 0.0)
    }

    @Test
    fun fullEventShowsTheServersRefusal() {
        register("amy@example.com", "secret123", "歌唱工作坊")
        compose.waitForText("名額已滿")
        // The refusal shows in a dialog, and 確定 must dismiss it.
        compose.onNodeWithText("確定").performClick()
        compose.onNodeWithText("名額已滿").assertDoesNotExist()
    }
}
