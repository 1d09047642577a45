/*
 * Places an EltezoWidget with a local TrafficStub running, feeds widget data through the page
 * bridge, then checks the list tiles built by WidgetListService, the logbook text on the widget
 * and its trip button. It also expects the unique "widget-refresh" work to be enqueued.
 * Services.reset() runs after the test, and use closes the stub when the test ends.
 */
package de.eltezo.verkehr

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @After fun end() = Services.reset()

    /**
     * The !! fails the test at once if the view has no such id.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test fun appDataFromPageShowsTilesAndLogbookAndStartsTrip() = TrafficStub().use {
        startProviders()
        val awm = AppWidgetManager.getInstance(app)
        val id = shadowOf(awm).createWidget(EltezoWidget::class.java, R.layout.widget)
        val (_, bridge) = openPage()
        // Two favourite roads, one with its own label, plus a logbook vehicle and statistics.
        bridge.setWidgetData("""{"favs":[{"aid":"A9"},{"aid":"A92","label":"Flughafen"}],
            "lb":{"veh":{"id":"v1","name":"Golf"},"where":"Garage","st":{"d":"12 km","w":"80 km","n":3}}}""")

        val factory = Robolectric.buildService(WidgetListService::class.java).create().get()
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // Applies the tile's RemoteViews into a throwaway FrameLayout so their text can be read.
        fun tile(i: Int) = factory.getViewAt(i).apply(app, FrameLayout(app))
        // Traffic data arrives asynchronously, so each poll reloads the factory until both tiles
        // exist and the first shows a delay.
        waitFor("stand-in state in the tiles") { factory.onDataSetChanged(); factory.count == 2 && tile(0).text(R.id.w_t_big).isNotEmpty() }
        assertEquals("A9", tile(0).text(R.id.w_t_aid))
        assertEquals("+15 min", tile(0).text(R.id.w_t_big))
        assertTrue(tile(0).text(R.id.w_t_l2).startsWith("Stau"))
        assertEquals("Flughafen", tile(1).text(R.id.w_t_l2))
        assertEquals("frei", tile(1).text(R.id.w_t_l3))

        // Lets the pending widget update land before its views are read.
        idle()
        val widget = shadowOf(awm).getViewFor(id)
        assertEquals("Golf", widget!!.text(R.id.w_lb1))
        widget!!.findViewById<View>(R.id.w_trip)!!.performClick(); idle(); Services.run()
        assertEquals(TripService.RECORDING, TripService.state)
        // The trip takes its vehicle from the logbook's veh.id.
        assertEquals("v1", TripStore(app).list().single().getString("vehicleId"))

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("widget-refresh").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
