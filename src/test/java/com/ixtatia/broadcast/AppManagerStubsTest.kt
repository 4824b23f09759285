/*
 * Robolectric tests that post bridge calls to the web shell through Shell and read the answer each
 * call gets, keyed by the name given when it was posted. One test checks that showLoading shows a
 * dialog with the message and that hideLoading dismisses that same dialog; both calls must answer
 * status success. The other test checks that two getPushClientId calls return the same non-blank
 * id.
 */
package com.ixtatia.broadcast

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppManagerStubsTest {

    @Test
    fun showLoadingShowsTheHudWithItsLabelAndHideLoadingDismissesIt() {
        val activity = Shell.start().get()

        Shell.post(activity, "showLoading", """{"message":"Loading"}""", "show")
        assertEquals("success", Shell.payload(Shell.answer(activity, "show")).getString("status"))
        val hud = ShadowDialog.getLatestDialog()
        assertTrue(hud.isShowing)
        // single fails unless exactly one TextView in the dialog's view tree shows the message
        // text.
        val label = texts(hud.window!!.decorView).single { it.text.toString() == "Loading" }
        assertEquals(View.VISIBLE, label.visibility)

        Shell.post(activity, "hideLoading", "{}", "hide")
        assertEquals("success", Shell.payload(Shell.answer(activity, "hide")).getString("status"))
        assertFalse(hud.isShowing)
    }

    @Test
    fun getPushClientIdAnswersTheSameIdEveryTime() {
        val activity = Shell.start().get()

        Shell.post(activity, "getPushClientId", "{}", "first")
        Shell.post(activity, "getPushClientId", "{}", "second")

        val first = Shell.payload(Shell.answer(activity, "first")).getString("data")
        val second = Shell.payload(Shell.answer(activity, "second")).getString("data")
        assertTrue(first.isNotBlank())
        assertEquals(first, second)
    }


    /**
     * Collects TextViews depth-first through ViewGroups; any other view adds nothing.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
