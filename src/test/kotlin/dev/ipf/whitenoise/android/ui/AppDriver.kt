package dev.ipf.whitenoise.android.ui

import android.os.Looper
import androidx.activity.compose.composeScene
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import dev.ipf.whitenoise.android.MainActivity
import dev.ipf.whitenoise.android.WhiteNoiseApplication
import dev.ipf.whitenoise.android.state.AppPhase
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Drives the app as a person would, from MainActivity: the activity's Compose scene is read through its
 * semantics tree, clicked with pointer events and typed into with the SetText action; the main looper is
 * idled between steps so the app's coroutines run.
 */
class AppDriver {
    /**
     * setup() drives the activity through create, start, resume and visible, so the Compose scene
     * exists before anything reads it.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val scene: ImageComposeScene get() = activity.composeScene!!
    val appState: WhiteNoiseAppState get() = (activity.application as WhiteNoiseApplication).appState
    /**
     * Scene clock in nanoseconds. It only ever grows, so animations always move forward.
     */
    private var frameTime = 0L

    init {
        // Every test begins with the core out of Loading. A start that never finishes fails here
        // after the 30 s default.
        waitUntil("core start") { appState.phase != AppPhase.Loading }
    }

    fun close() {
        // Lifecycle order matters: pause before stop before destroy. The tests call this from
        // @After.
        controller.pause().stop().destroy()
    }

    fun string(res: Int, vararg args: Any): String = activity.getString(res, *args)

    fun render() {
        // One 16 ms frame per render. After 30 renders the scene clock reads 480 ms.
        frameTime += 16_000_000
        scene.render(frameTime)
    }

    /**
     * Each round idles 20 ms of looper time, renders one frame, then checks. The condition runs at
     * least once, so `{ true }` gives exactly one round. The deadline is wall-clock time, not
     * looper time.
     */
    fun waitUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            render()
            if (condition()) return
            // The condition is checked before the deadline, so a condition that turns true on the
            // last round still passes.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // Real time for work off the main thread, such as the core, to progress between
            // rounds.
            Thread.sleep(10)
        }
    }

    /**
     * Merged nodes of every layer, in owner order. clickLast relies on later owners being drawn on
     * top.
     */
    fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }

    /** The nodes showing [text] (or described by it), clickable ones first. */
    fun findAll(text: String): List<SemanticsNode> {
        // Text entries must match exactly. ContentDescription matches one whole entry of its list.
        val matching = nodes().filter { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
        }
        // sortedBy is stable, so tree order is kept within the clickable and the non-clickable
        // groups.
        return matching.sortedBy { if (it.config.getOrNull(SemanticsActions.OnClick) != null) 0 else 1 }
    }

    fun find(text: String): SemanticsNode? = findAll(text).firstOrNull()

    fun find(res: Int): SemanticsNode? = find(string(res))

    fun shows(text: String): Boolean = find(text) != null

    /**
     * Whether a node showing [text] lies inside the window (lazy rows scrolled out have empty bounds or none; rows a lazy
     * list keeps for reuse are not placed and keep old bounds).
     */
    fun onScreen(text: String): Boolean = findAll(text).any { node ->
        !node.boundsInRoot.isEmpty && node.boundsInRoot.center.y in 0f..activity.resources.displayMetrics.heightPixels - 1f &&
            generateSequence(node.layoutInfo) { it.parentInfo }.all { it.isPlaced }
    }

    fun click(res: Int) = click(string(res))

    fun click(text: String) {
        render()
        // Renders first so the tree reflects the latest state before it is searched.
        tap(checkNotNull(find(text)) { "nothing shows \"$text\"" })
    }

    fun tap(node: SemanticsNode) {
        val center = node.boundsInRoot.center
        // A press and a release at one point, with a frame between, so they arrive as separate
        // events.
        scene.sendPointerEvent(PointerEventType.Press, center)
        render()
        scene.sendPointerEvent(PointerEventType.Release, center)
        // One looper round lets the click's effects run.
        waitUntil("tap") { true }
    }

    /** Long-presses the node showing [text] (its OnLongClick action). */
    fun longClick(text: String) {
        render()
        val node = checkNotNull(findAll(text).firstOrNull { it.config.getOrNull(SemanticsActions.OnLongClick) != null }) { "nothing long-clickable shows \"$text\"" }
        // Calls the semantics action directly, so no long-press timeout has to elapse.
        node.config[SemanticsActions.OnLongClick].action!!.invoke()
        waitUntil("long click") { true }
    }

    /** Runs a suspending [block] on the main thread, as the app would, and returns its result. */
    fun <T> call(block: suspend () -> T): T {
        // Main.immediate starts the block at once on the main thread. The looper idling below runs
        // its later continuations.
        val result = CoroutineScope(Dispatchers.Main.immediate).async { block() }
        waitUntil("call") { result.isCompleted }
        // The deferred has already completed: await returns its value or rethrows the block's
        // exception.
        return runBlocking { result.await() }
    }

    /** Types into the [index]th editable field on screen. */
    fun type(value: String, index: Int = 0) {
        render()
        // index counts editable nodes in tree order across all layers. An index out of range
        // throws.
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        // SetText replaces the field's whole text; it does not append.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        render()
    }

    /**
     * Scrolls the largest scrollable container of the top layer down until [text] shows on screen (lazy lists compose
     * their rows only as they come into view, and a tap needs the row inside the window).
     */
    fun scrollTo(text: String) {
        // Each step is a third of the display height: a 1,200 px display scrolls 400 px per step.
        val height = activity.resources.displayMetrics.heightPixels
        // At most 60 steps. The early return leaves scrollTo itself.
        repeat(60) {
            if (onScreen(text)) return
            // The topmost layer that scrolls (a dialog over its screen), and in it the largest list.
            val list = scene.semanticsOwners.reversed().map { owner ->
                owner.getAllSemanticsNodes(true).filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
            }.firstOrNull { it.isNotEmpty() }?.maxByOrNull { it.boundsInRoot.width * it.boundsInRoot.height }
                ?: error("nothing scrolls to \"$text\"")
            // A positive y scrolls down, toward later content.
            list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, height / 3f)
            // The scroll is animated: a few frames let it run.
            var frames = 0
            // ++frames > 10 first holds on the 11th round, so 11 frames pass.
            waitUntil("scroll") { ++frames > 10 }
        }
        // Reached only after 60 steps without the text on screen.
        error("\"$text\" never showed")
    }

    fun scrollTo(res: Int) = scrollTo(string(res))

    fun shows(res: Int): Boolean = shows(string(res))

    /** Lets sheets, menus and dialogs finish animating in or out. */
    fun settle(frames: Int = 30) {
        var n = 0
        // With frames = 30 this takes 31 rounds, since ++n > 30 first holds on the 31st.
        waitUntil("settle") { ++n > frames }
    }

    /** Taps the last node showing [text]: the one on the topmost layer (a dialog's button over its screen). */
    fun clickLast(text: String) {
        render()
        // Unlike find, this ignores clickability. When nothing matches, last throws.
        tap(
            nodes().last { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
                    node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
            },
        )
    }

    fun clickLast(res: Int) = clickLast(string(res))

    /** Opens a half-open bottom sheet all the way (its handle's expand action, as a swipe up would). */
    fun expandSheet() {
        // With no expandable node, it returns without settling.
        val handle = nodes().lastOrNull { it.config.getOrNull(SemanticsActions.Expand) != null } ?: return
        handle.config[SemanticsActions.Expand].action!!.invoke()
        settle()
    }

    /**
     * Scrolls the largest scrollable container of the top layer back to its start, by no more than it is scrolled (a
     * sheet around it would take the rest as a drag down).
     */
    fun scrollToTop() {
        val list = scene.semanticsOwners.reversed().map { owner ->
            owner.getAllSemanticsNodes(true).filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
        }.firstOrNull { it.isNotEmpty() }?.maxByOrNull { it.boundsInRoot.width * it.boundsInRoot.height } ?: return
        // The range's value is the current offset. An offset of 900 gives ScrollBy(0, -900),
        // landing at the start.
        val scrolled = list.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.value?.invoke() ?: return
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, -scrolled)
        settle()
    }

    /** Taps the switch (or checkbox) in the row showing [text]: the toggle nearest level with that text. */
    fun toggle(text: String) {
        render()
        val y = checkNotNull(find(text)) { "nothing shows \"$text\"" }.boundsInRoot.center.y
        // Picks the toggle whose vertical center is closest. minBy throws when the screen has no
        // toggle.
        tap(nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.minBy { kotlin.math.abs(it.boundsInRoot.center.y - y) })
    }

    fun toggle(res: Int) = toggle(string(res))
}
