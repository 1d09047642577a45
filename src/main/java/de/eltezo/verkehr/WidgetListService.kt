/*
 * Supplies the rows of the widget's list. One Factory is built per widget id, with 0 if the extra
 * is missing. On onDataSetChanged it loads (Fav, JSON) pairs through EltezoWidget.listData, and
 * getViewAt turns each pair into a tile via tileViews. getCount and getViewAt read the same items
 * list.
 */
package de.eltezo.verkehr

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import org.json.JSONObject

/**
 * Liefert die Zeilen für die Widget-Liste.
 */
class WidgetListService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        Factory(applicationContext, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))

    private class Factory(private val ctx: Context, private val wid: Int) : RemoteViewsFactory {
        // Replaced whole on each data change and emptied on destroy.
        private var items: List<Pair<EltezoWidget.Fav, JSONObject?>> = emptyList()
        override fun onCreate() {}
        override fun onDataSetChanged() {
            // bei Fehlern bleibt die Liste leer
            items = try { EltezoWidget.listData(ctx, wid) } catch (e: Exception) { emptyList() }
        }
        override fun onDestroy() { items = emptyList() }
        override fun getCount(): Int = items.size
        override fun getViewAt(position: Int): RemoteViews {
            // A position past the end, for example after the list shrank, gets an empty tile
            // layout instead of an exception.
            val pair = items.getOrNull(position) ?: return RemoteViews(ctx.packageName, R.layout.widget_tile)
            return EltezoWidget.tileViews(ctx, pair.first, pair.second)
        }
        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount(): Int = 1
        override fun getItemId(position: Int): Long = position.toLong()
        // Ids are just positions, so they do not follow an item when the list changes.
        override fun hasStableIds(): Boolean = false
    }
}
