/*
 * Runs the app's launcher screen under Robolectric outside a normal test run, prints the visible
 * texts of each screen it reaches, and saves PNG screenshots. main passes an optional level name
 * through a system property, runs AppStartRun with JUnitCore and exits with 0 or 1. The run
 * resolves the launcher activity, optionally taps the matching level row, starts the lesson list
 * through Host and dumps it the same way.
 */
package com.cylerix.fconversation

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylerix.fconversation.entry.LessonLevel
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app in Robolectric, its host. The launcher is resolved from the manifest as the
 * system does; what it shows is printed and saved to target/start.png. Given a level's name, that
 * level is tapped and its lesson list shown the same way (target/start-<level>.png).
 */
object AppStart {
    @JvmStatic
    fun main(args: Array<String>) {
        // A system property carries the argument because JUnit builds the test class itself; an
        // empty value means only the launcher is shown.
        System.setProperty("start.level", args.firstOrNull().orEmpty())
        val result = JUnitCore.runClasses(AppStartRun::class.java)
        result.failures.forEach { println(it.trace) }
        // The exit code reports failure only after every failure's trace has been printed.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * NATIVE graphics makes drawing into a Bitmap produce real pixels. The qualifiers fix a 360 by 640
 * dp screen at xhdpi, which is 2 px per dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartRun {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val launcher = Robolectric.buildActivity(screen, launch).setup().get()
        show(launcher, "start")
        val level = System.getProperty("start.level").orEmpty()
        if (level.isEmpty()) return

        // Expects the launcher's content root to be a ListView of levels; any other root makes
        // this cast throw.
        val list = launcher.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // Matches the row's text or the LessonLevel at the same position, ignoring case, so either
        // the shown title or the enum name works. No match makes first throw
        // NoSuchElementException.
        val position = (0 until list.count).first {
            list.getItemAtPosition(it).toString().equals(level, true) || LessonLevel.values()[it].name.equals(level, true)
        }
        // getChildAt takes the position as a child index, which holds only while that row is on
        // screen.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position))
        // The intent the launcher tried to start is handed to Host, which also starts and binds
        // the player service.
        val lessons = Host.startLessons(shadowOf(launcher).nextStartedActivity).first
        // Lets 300 ms of looper time pass, so dialogs and delayed work settle before the dump.
        Host.advance(300)
        // A dialog the list screen showed, such as the empty-favourites notice, is printed before
        // the screen itself.
        ShadowDialog.getLatestDialog()?.let { dialog -> print(dialog.window!!.decorView, "") }
        show(lessons, "start-" + level.lowercase())
    }

    private fun show(activity: Activity, name: String) {
        println("== ${activity.javaClass.simpleName}: ${activity.title}")
        val view = activity.window.decorView
        print(view, "")
        // setup() has already laid out the window, so the decor view has a non-zero size; PNG
        // ignores the quality value of 100.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot ${file.path}")
    }

    /** Prints the texts shown, a list's rows one a line. */
    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(indent + view.text)
        if (view !is ViewGroup) return
        // Inside a list, each child is one row: its texts are joined with " | " on a single "- "
        // line instead of being recursed into.
        val list = view is RecyclerView || view is AbsListView
        for (i in 0 until view.childCount) {
            if (list) println("$indent- " + texts(view.getChildAt(i)).joinToString(" | ")) else print(view.getChildAt(i), indent)
        }
    }

    /**
     * Collects the visible, non-empty texts depth-first in child order; a hidden subtree
     * contributes nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
