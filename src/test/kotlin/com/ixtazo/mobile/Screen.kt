package com.ixtazo.mobile

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Drives the started MainActivity through the Compose semantics trees of all its windows. */
class Screen(intent: android.content.Intent? = null) {
    init {
        // The default view model factory is a static singleton holding the first test's
        // Application, whose preferences a later test's view model would then read.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // So is the instrumentation's choice to refuse intents that no activity takes.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(false)
        // And FileProvider's cache of paths, which point into an earlier test's data folder.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Compose's main-thread dispatcher is static too: a dispatch it scheduled in an earlier
        // test was dropped with the looper's queue, and it would never schedule another.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(main, false)
        }
    }

    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it }
    val activity: MainActivity get() = controller.get()

    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>).filterIsInstance<View>()
    }

    private fun roots(): List<RootForTest> {
        val found = mutableListOf<RootForTest>()
        fun walk(view: View) {
            if (view is RootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        // Earlier tests' windows stay registered: only this activity's window and its dialogs count.
        fun owner(context: android.content.Context): android.content.Context =
            if (context is android.content.ContextWrapper && context !is android.app.Activity) owner(context.baseContext) else context
        windows().filter { it === activity.window.decorView || it.isAttachedToWindow && owner(it.context) === activity }.forEach(::walk)
        return found
    }

    fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String) = texts().any { it.contains(text) }

    /** Runs what is due on the main thread, including the next frame, which recomposes. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
    }

    /** Idles the main looper until condition holds, while background requests complete. */
    fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out; screen shows: ${texts()}" }
            Thread.sleep(20)
        }
    }

    fun waitFor(text: String) = waitUntil { has(text) }

    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /** The node carrying text itself, or its nearest clickable or editable ancestor. */
    private fun find(text: String, action: (SemanticsNode) -> Boolean): SemanticsNode {
        waitFor(text)
        // Exact texts come first, then texts that contain it.
        // The topmost window (a dialog over the screen) is searched first.
        val all = roots().reversed().flatMap { root -> generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten() }
        val holders = all.filter { node -> node.texts().any { it == text } } + all.filter { node -> node.texts().any { it.contains(text) } }
        return checkNotNull(holders.firstNotNullOfOrNull { holder -> generateSequence(holder) { it.parent }.firstOrNull(action) }) { "No actionable node for $text" }
    }

    fun click(text: String) {
        val node = find(text) { it.config.contains(SemanticsActions.OnClick) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    companion object {
        private val started = mutableListOf<ActivityController<MainActivity>>()

        /** Ends the activities a test started, whose windows would otherwise outlive it. */
        fun closeAll() {
            started.forEach { it.pause().stop().destroy() }
            started.clear()
        }
    }

    /** Types into the text field labelled label. */
    fun type(label: String, value: String) {
        val node = find(label) { it.config.contains(SemanticsActions.SetText) }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}

/** Runs each test against a fresh stub server; subclasses run with the Robolectric runner. */
abstract class StubTest {
    lateinit var stub: com.ixtazo.stub.StubServer

    @org.junit.Before
    fun startStub() {
        stub = com.ixtazo.stub.StubServer().start()
    }

    @org.junit.After
    fun stopStub() {
        Screen.closeAll()
        stub.stop()
    }

    /** Starts the app and connects it to the stub through the connect screen. */
    fun connected(): Screen {
        val screen = Screen()
        screen.type(screen.string(R.string.server_url), stub.address)
        screen.click(screen.string(R.string.connect))
        screen.waitFor(screen.string(R.string.welcome_back))
        return screen
    }

    /** Connects and signs in with the seed's customer, or another seeded user. */
    fun signedIn(email: String = "ana@example.com", password: String = "customer-pass-1"): Screen {
        val screen = connected()
        screen.type(screen.string(R.string.email), email)
        screen.type(screen.string(R.string.password), password)
        screen.click(screen.string(R.string.sign_in))
        screen.waitUntil { screen.activity.model().signedIn && !screen.activity.model().busy }
        return screen
    }
}

fun MainActivity.model() = androidx.lifecycle.ViewModelProvider(this)[PortalViewModel::class.java]
