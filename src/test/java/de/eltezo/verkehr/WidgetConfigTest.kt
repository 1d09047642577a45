/*
 * Opens WidgetConfigActivity for widget id 42, finds its controls by walking the view tree and
 * checks what EltezoWidget.cfg reads back afterwards. One test saves a valid configuration; the
 * other expects the activity to refuse an empty road list and to save nothing.
 */
package de.eltezo.verkehr

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetConfigTest {
    /**
     * Depth-first, with each parent listed before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun open() = Robolectric.buildActivity(WidgetConfigActivity::class.java,
        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42)).setup().get()
    private fun Activity.all() = views(window.decorView)
    /**
     * single() throws unless exactly one radio button's text starts with the given prefix.
     */
    private fun Activity.radio(text: String) = all().filterIsInstance<RadioButton>().single { it.text.startsWith(text) }
    private fun Activity.done() = all().filterIsInstance<Button>().single { it.text == "Fertig" }.performClick()

    @Test fun savesOwnRoadsAndBackground() {
        val a = open()
        a.radio("Nur Verkehr").performClick()
        a.radio("Eigene Auswahl").performClick()
        // Expected result: "a 94" is normalised to "A94" and "B12" is dropped, leaving only A3 and
        // A94.
        a.all().filterIsInstance<EditText>().single().setText("A3, a 94, B12")
        a.radio("Durchsichtig").performClick()
        a.done()
        // Expects 1 in both integer fields after the chosen options, plus the two roads.
        assertEquals(EltezoWidget.Cfg(1, listOf("A3", "A94"), 1), EltezoWidget.cfg(a, 42))
        // The activity must report RESULT_OK and close.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    @Test fun refusesAnEmptyOwnRoadList() {
        val a = open()
        a.radio("Eigene Auswahl").performClick()
        a.done()
        assertEquals("Bitte mindestens eine Autobahn eintragen, z. B. A3", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        // The default Cfg() means nothing was stored for widget 42.
        assertEquals(EltezoWidget.Cfg(), EltezoWidget.cfg(a, 42))
    }
}
