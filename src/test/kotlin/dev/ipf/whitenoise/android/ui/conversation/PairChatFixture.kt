package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import dev.ipf.marmotkit.AccountSummaryFfi
import dev.ipf.marmotkit.TimelineMessageQueryFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.ui.AppDriver
import org.junit.After

/**
 * The set-up the conversation tests share, from MainActivity: I sign up, a second local account (driven on the stand-in
 * core) invites me to "Pair" and writes, and I open the chat from the chat list (and join it).
 */
abstract class PairChatFixture {
    /**
     * JUnit makes a new test instance per test, so each test gets its own driver.
     */
    protected val app = AppDriver()
    protected lateinit var me: AccountSummaryFfi
    protected lateinit var other: AccountSummaryFfi
    protected lateinit var groupIdHex: String

    /**
     * Closes the driver after every test, including failed ones.
     */
    @After fun close() = app.close()

    /** Signs up; a second account invites me to "Pair" and writes [texts]; the chat list shows it. */
    protected fun invited(vararg texts: String) {
        app.click(R.string.onboarding_sign_up)
        app.waitUntil("chat list") { app.shows(R.string.new_chat) }
        me = app.appState.activeAccount!!
        other = app.call { app.appState.marmotIo { createIdentity(emptyList(), emptyList()) } }
        // Later tests read "Pair" by this id.
        groupIdHex = invite("Pair", *texts)
        app.waitUntil("row") { app.shows("Pair") }
    }

    /** The second account invites me to [name] and writes [texts] there. */
    protected fun invite(name: String, vararg texts: String): String = app.call {
        app.appState.marmotIo {
            // Returns the group id after the texts have been sent, in order.
            createGroup(other.label, name, listOf(me.accountIdHex), null).also { id -> texts.forEach { sendText(other.label, id, it) } }
        }
    }

    /** Opens "Pair" from the chat list, joining it when [join]. */
    protected fun open(join: Boolean = true) {
        click("Pair")
        app.waitUntil("invite bar") { app.shows(R.string.join_group) }
        // With join false the test stays on the invite bar.
        if (!join) return
        click(app.string(R.string.join_group))
        app.waitUntil("composer") { app.nodes().any { it.config.getOrNull(SemanticsActions.SetText) != null } }
    }

    /** Whether the node showing [text] lies past the screen's bottom edge (in a half-open sheet). */
    private fun belowScreen(text: String) = app.find(text)?.let { it.boundsInRoot.bottom > app.nodes().first().boundsInRoot.bottom } == true

    /** Taps [text], first opening a half-open sheet all the way when it lies past the screen's bottom edge. */
    protected fun click(text: String) {
        if (belowScreen(text)) app.expandSheet()
        app.click(text)
        // Settles after each tap so the next lookup sees the resulting screen.
        app.settle()
    }

    protected fun clickLast(text: String) {
        if (belowScreen(text)) app.expandSheet()
        app.clickLast(text)
        app.settle()
    }

    protected fun records(account: String, group: String = groupIdHex) = app.call {
        // At most 50 records are read; tests that need more have to page.
        app.appState.marmotIo { timelineMessages(account, TimelineMessageQueryFfi(group, null, null, null, null, null, 50u)).messages }
    }
}
