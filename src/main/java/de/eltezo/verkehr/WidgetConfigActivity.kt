/*
 * Builds this widget's settings screen in code. It reads the widget id from the launching intent
 * and loads that widget's stored Cfg. It preselects three radio groups (content, roads,
 * background) and a text field for the user's own roads. On "Fertig" it checks the input, saves a
 * new Cfg, calls EltezoWidget.renderAll and refresh, and reports RESULT_OK with the id. Every
 * choice is carried as the index stored in each radio button's tag.
 */
package de.eltezo.verkehr

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class WidgetConfigActivity : Activity() {

    /**
     * Stays invalid until onCreate reads the id from the intent, and the click handler saves under
     * it.
     */
    private var wid = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * Converts dp to whole pixels by truncating; at density 2.0, dp(20) gives 40.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that leaving early by back or finish() reports a cancel, which makes the
        // host drop the new widget.
        setResult(RESULT_CANCELED)
        wid = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Without a widget id there is nothing to configure.
        if (wid == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        val ctx = this
        val cfg = EltezoWidget.cfg(ctx, wid)
        val favs = EltezoWidget.appFavs(ctx)

        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(20), dp(20), dp(28)) }
        fun title(t: String) = TextView(ctx).apply { text = t; setTextColor(Color.WHITE); textSize = 22f; setTypeface(typeface, android.graphics.Typeface.BOLD); root.addView(this) }
        fun head(t: String) = TextView(ctx).apply { text = t; setTextColor(Color.parseColor("#9FB0C2")); textSize = 13f; isAllCaps = true; letterSpacing = 0.06f; setPadding(0, dp(22), 0, dp(6)); root.addView(this) }
        // Each button's tag holds its array index, and only the button at index `checked` starts
        // selected. Groups are appended to root in call order, so the call order is the screen
        // order.
        fun radioGroup(opts: Array<String>, checked: Int): RadioGroup {
            val rg = RadioGroup(ctx)
            opts.forEachIndexed { i, label ->
                rg.addView(RadioButton(ctx).apply {
                    id = View.generateViewId(); text = label; textSize = 16f; setTextColor(Color.WHITE)
                    setPadding(dp(6), dp(10), 0, dp(10)); isChecked = (i == checked); tag = i
                })
            }
            root.addView(rg); return rg
        }
        // Reads the checked button's tag. If nothing is checked, for example when a stored index
        // is out of range, it falls back to 0.
        fun RadioGroup.picked(): Int = (findViewById<RadioButton>(checkedRadioButtonId)?.tag as? Int) ?: 0

        title("Widget einstellen")
        root.addView(TextView(ctx).apply { text = "Gilt nur für dieses Widget. Ändern später: lange aufs Widget drücken → Einstellungen."; setTextColor(Color.parseColor("#8F9AA8")); textSize = 13f; setPadding(0, dp(6), 0, 0) })

        head("Inhalt")
        // Indices are 0 for both, 1 for traffic only and 2 for logbook only; the Done check relies
        // on 2 needing no roads.
        val modeG = radioGroup(arrayOf("Verkehr und Fahrtenbuch", "Nur Verkehr", "Nur Fahrtenbuch"), cfg.mode)

        head("Autobahnen")
        // A fav with aid A3 and a non-empty label L shows as "A3 L"; with an empty label it shows
        // just "A3".
        val favNote = if (favs.isEmpty()) "noch keine angeheftet" else favs.joinToString(", ") { if (it.label.isNotEmpty()) "${it.aid} ${it.label}" else it.aid }
        // Option 1 (own roads) starts checked exactly when the stored own list is non-empty.
        val roadG = radioGroup(arrayOf("Wie „Meine Autobahnen“ in der App ($favNote)", "Eigene Auswahl"), if (cfg.own.isNotEmpty()) 1 else 0)
        val ownField = EditText(ctx).apply {
            setText(cfg.own.joinToString(", ")); hint = "z. B. A3, A92, A94 (bis zu 8)"; setTextColor(Color.WHITE); setHintTextColor(Color.parseColor("#5F6B78"))
            textSize = 16f; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            background = GradientDrawable().apply { setColor(Color.parseColor("#141C24")); cornerRadius = dp(12).toFloat(); setStroke(dp(1), Color.parseColor("#33FFFFFF")) }
            setPadding(dp(14), dp(12), dp(14), dp(12))
            // Shown only while own roads are chosen; the listener below keeps it in step when the
            // choice changes.
            visibility = if (cfg.own.isNotEmpty()) View.VISIBLE else View.GONE
        }
        root.addView(ownField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        roadG.setOnCheckedChangeListener { _, id -> ownField.visibility = if (roadG.picked() == 1) View.VISIBLE else View.GONE }

        head("Hintergrund")
        val bgG = radioGroup(arrayOf("Dunkel", "Durchsichtig"), cfg.bg)

        Button(ctx).apply {
            text = "Fertig"; textSize = 16f; isAllCaps = false; setTextColor(Color.parseColor("#00151A"))
            background = GradientDrawable().apply { setColor(Color.parseColor("#00C2D8")); cornerRadius = dp(14).toFloat() }
            setPadding(0, dp(14), 0, dp(14))
            setOnClickListener {
                // Text is parsed only for option 1; otherwise an empty list is saved, so the
                // screen reopens on option 0.
                val own = if (roadG.picked() == 1) EltezoWidget.parseAids(ownField.text.toString()) else emptyList()
                // An empty own list is rejected unless the mode is logbook only, and the screen
                // stays open.
                if (roadG.picked() == 1 && modeG.picked() != 2 && own.isEmpty()) {
                    Toast.makeText(this@WidgetConfigActivity, "Bitte mindestens eine Autobahn eintragen, z. B. A3", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The settings are stored before renderAll and refresh run.
                EltezoWidget.saveCfg(ctx, wid, EltezoWidget.Cfg(modeG.picked(), own, bgG.picked()))
                EltezoWidget.renderAll(ctx)
                EltezoWidget.refresh(ctx)
                // RESULT_OK with the same id confirms placement to the host.
                setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid))
                finish()
            }
            root.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(28) })
        }

        // The ScrollView lets a long form scroll, and fitsSystemWindows keeps it clear of the
        // system bars.
        setContentView(ScrollView(ctx).apply { fitsSystemWindows = true; setBackgroundColor(Color.parseColor("#0B1015")); addView(root) })
    }
}
