/*
 * Drives MainActivity end to end under Robolectric. Each test seeds DeviceProvider and the
 * favorites store through Device, launches the activity, and finds nodes by text or content
 * description, waiting up to ten seconds for each. Started calls are read from the shadow
 * application's queue of started activities, and on-screen order is judged from node bounds. Tests
 * that close and relaunch check what persists, such as the favorites order and the dismissed
 * import prompt.
 */
package com.symenex.app

import android.Manifest
import android.content.Intent
import android.provider.CallLog.Calls
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.symenex.app.data.Favorite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app's jobs, each driven from MainActivity as a person would, on the stubs/ providers. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * An empty compose rule, because ActivityScenario launches the activity inside each test; the
     * rule still reaches the activity's compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Shared favorites. Ada's key and id differ from those of the seeded contact; only the names
     * and numbers line up.
     */
    private val ada = Favorite(1, "key-ada", "Ada Lovelace", "+1 555 0100")
    private val bob = Favorite(2, "key-bob", "Bob Ross", "555 0200")
    private val carl = Favorite(3, "key-carl", "Carl Sagan", "555 0300")

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /** Waits for the node, as a person waits for the screen to show it. */
    private fun find(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // waitUntil throws after ten seconds, so a node that never appears fails the test. onNode
        // then fails if more than one node matches.
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(matcher)
    }

    private fun node(text: String, substring: Boolean = false) = find(hasText(text, substring))

    private fun described(description: String) = find(hasContentDescription(description))

    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun bounds(text: String): Rect = node(text).fetchSemanticsNode().boundsInRoot

    /** True when [first] stands before [second] in reading order. */
    private fun before(first: String, second: String): Boolean {
        val a = bounds(first)
        val b = bounds(second)
        // Row by row: a smaller top comes first, and on the same row a smaller left does. For
        // example, tiles at top 0 with lefts 0 and 200 put the first one before the second.
        return a.top < b.top || (a.top == b.top && a.left < b.left)
    }

    /** Long-presses the tile and drags it by [delta]. */
    private fun drag(text: String, delta: Offset) = node(text).performTouchInput {
        down(center)
        // Holding past the long-press timeout before moving makes this a long-press drag rather
        // than a scroll. The move is split into four steps so the drag sees positions in between.
        advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
        repeat(4) { moveBy(delta / 4f) }
        up()
    }

    /**
     * Requiring a click action picks the key and not the readback text that shows the same digit.
     */
    private fun key(digit: String) = rule.onNode(hasText(digit) and hasClickAction())

    /** The number of the call that was started last, or null when no call was. */
    private fun placedCall(): String? {
        rule.waitForIdle()
        // nextStartedActivity removes the intent from the queue, so each call is seen once; null
        // means nothing was started since the last read.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        assertEquals(Intent.ACTION_CALL, intent.action)
        // For a tel: URI, the scheme-specific part is the number as given, spaces included, for
        // example 555 0200.
        return intent.data?.schemeSpecificPart
    }

    @Test fun startsOnFavoritesWithThreeTabsAndAsksForPermissions() {
        // With grant false, all three permissions are missing, so the activity must launch the
        // request.
        Device.setUp(grant = false)
        launch().onActivity { activity ->
            assertEquals(
                listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
            )
        }
        listOf("Favorites", "Recents", "Keypad").forEach { node(it) }
        node("Import starred contacts?")
    }

    @Test fun notNowHidesTheImportPromptForGood() {
        Device.setUp()
        val scenario = launch()
        node("Not now").performClick()
        gone("Import starred contacts?")
        scenario.close()
        // A fresh launch after close shows the prompt stayed dismissed in storage.
        launch()
        node("No favorites yet")
        rule.onAllNodesWithText("Import starred contacts?").assertCountEquals(0)
    }

    @Test fun importAddsStarredContactsWithANumberOnce() {
        Device.setUp()
        Device.contacts()
        // This favorite already has Alan Turing's seeded id, key and number, and the prompt is
        // left pending. Of the other starred contacts, Ada has a number and Carl has none, and Bob
        // is not starred, so only Ada should be imported.
        Device.favorites(Favorite(4, "key-Alan Turing", "Alan Turing", "555 0300"), promptDone = false)
        launch()
        node("Import starred").performClick()
        node("Ada")
        // Polls for the toast text; its count of 1 shows Alan was not added a second time.
        rule.waitUntil(10_000) {
            rule.waitForIdle() // lets the import's last step reach the main looper
            ShadowToast.getTextOfLatestToast() == "Imported 1 contact"
        }
        rule.onAllNodesWithText("Alan").assertCountEquals(1)
        rule.onAllNodesWithText("Carl").assertCountEquals(0)
        rule.onAllNodesWithText("Bob").assertCountEquals(0)
    }

    @Test fun tappingATileCallsItsNumber() {
        Device.setUp()
        Device.favorites(ada, bob)
        launch()
        node("Bob").performClick()
        assertEquals("555 0200", placedCall())
    }

    @Test fun editModeRemovesAndReordersAndKeepsIt() {
        Device.setUp()
        Device.favorites(ada, bob, carl)
        val scenario = launch()
        drag("Ada", bounds("Bob").center - bounds("Ada").center) // the first long-press enters edit mode and drags
        // Waits instead of asserting at once, because the reorder can land on screen after the
        // gesture ends.
        rule.waitUntil(10_000) { before("Bob", "Ada") }
        node("Done")
        // The remove button is found by content description, which uses the contact's full name.
        described("Remove Carl Sagan").performClick()
        gone("Carl")
        drag("Bob", bounds("Ada").center - bounds("Bob").center)
        rule.waitUntil(10_000) { before("Ada", "Bob") }
        node("Done").performClick()
        gone("Done")
        drag("Ada", bounds("Bob").center - bounds("Ada").center) // same tile, out of edit mode again
        rule.waitUntil(10_000) { before("Bob", "Ada") }
        node("Done")
        scenario.close()
        // Relaunching checks that the last order, Bob before Ada, and Carl's removal were stored,
        // not just kept in memory.
        launch()
        rule.waitUntil(10_000) { before("Bob", "Ada") }
        rule.onAllNodesWithText("Carl").assertCountEquals(0)
    }

    @Test fun recentsListNewestFirstRefreshOnResumeAndCallBack() {
        Device.setUp()
        Device.favorites()
        val scenario = launch()
        node("Recents").performClick()
        node("No recent calls")
        Device.call("555 0200", "Bob Ross", Calls.OUTGOING_TYPE, 1440)
        Device.call("+1 555 0100", "Ada Lovelace", Calls.INCOMING_TYPE, 5)
        Device.call("555 0999", null, Calls.MISSED_TYPE, 60)
        // Going to STARTED and back to RESUMED pauses and resumes the activity, which must bring
        // in the three calls inserted after launch.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // Newest first by minutesAgo: Ada at 5, 555 0999 at 60, Bob at 1440. The call without a
        // cached name is shown by its number.
        assertTrue(before("Ada Lovelace", "555 0999") && before("555 0999", "Bob Ross"))
        node("555 0999").performClick()
        assertEquals("555 0999", placedCall())
    }

    @Test fun keypadSearchesByT9AndDials() {
        Device.setUp()
        Device.contacts()
        Device.favorites()
        launch()
        node("Keypad").performClick()
        described("Search contacts")
        // By T9.rank, Ada matches through Lovelace (rank 1), Alan and Bob only through their
        // numbers (rank 2), and Carl, with no number and no 5 in his name, not at all, hence three
        // matches.
        key("5").performClick()
        assertTrue(before("Ada Lovelace", "Alan Turing"))
        node("1/3")
        described("Next matches").performClick()
        node("3/3")
        node("Bob Ross").performClick()
        assertEquals("555 0200", placedCall())

        // Pressing 5 again makes the query 55; a single delete takes it back to 5.
        key("5").performClick()
        node("55")
        described("Delete (hold to clear)").performClick()
        gone("55")
        rule.onAllNodesWithText("5").assertCountEquals(2) // the key and the readback
        // A long press on delete clears the whole query, so the search button shows again.
        described("Delete (hold to clear)").performTouchInput { longClick() }
        described("Search contacts")
        // A long press on 0 types +, so the query becomes +12 and Call dials it as typed.
        key("0").performTouchInput { longClick() }
        key("1").performClick()
        key("2").performClick()
        node("+12")
        described("Call").performClick()
        assertEquals("+12", placedCall())
    }

    @Test fun pickerAddsAFavoriteAndCallsFromTheKeypad() {
        Device.setUp()
        Device.contacts()
        Device.favorites()
        val scenario = launch()
        node("Add a favorite").performClick()
        // Matched as a substring because each row shows the number and its label together. 555
        // 0201 is Bob's second, Work number, so the favorite stores that one.
        node("555 0201", substring = true).performClick()
        node("Bob")
        // Adds favorites through the activity's own view model, so the tiles update without using
        // the picker.
        scenario.onActivity { ViewModelProvider(it)[AppViewModel::class.java].run { addFavorite(ada); addFavorite(carl) } }
        node("Carl")
        scenario.close()
        launch()
        node("Ada")
        node("Bob").performClick()
        // After relaunch Bob's tile still calls the number picked for him, not his first number.
        assertEquals("555 0201", placedCall())
        node("Keypad").performClick()
        described("Search contacts").performClick()
        // Tapping the row that shows Ada's number calls it exactly as stored.
        node("+1 555 0100", substring = true).performClick()
        assertEquals("+1 555 0100", placedCall())
    }
}
