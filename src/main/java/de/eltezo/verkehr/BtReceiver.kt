package de.eltezo.verkehr

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Lauscht systemweit darauf, wann eines der gespeicherten Fahrzeug-Bluetooths sich
 * verbindet oder trennt.
 *
 * Verbindung  → Fahrt startet – aber nur, wenn der Nutzer das bewusst angeschaltet hat.
 * Trennung    → Fahrt endet; die Trennung wird gemerkt, damit das Ende nachgeholt werden kann.
 */
class BtReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != BluetoothDevice.ACTION_ACL_CONNECTED && action != BluetoothDevice.ACTION_ACL_DISCONNECTED) return
        // From API 33 the typed getParcelableExtra is used; older versions need the untyped,
        // deprecated one.
        val dev: BluetoothDevice? = if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        // Reading the address can throw SecurityException without Bluetooth permission. The event
        // is then dropped, as with a missing device.
        val addr = try { dev?.address } catch (_: SecurityException) { null } ?: return
        val prefs = Prefs(ctx)
        // Only devices saved in Prefs trigger anything; all others return here.
        val vehicle = prefs.btFor(addr) ?: return
        val name = vehicle.optString("name", "Fahrzeug")

        if (!prefs.autoBt) {
            // Nur protokollieren, nicht starten – ohne Zustimmung des Nutzers passiert nichts automatisch.
            if (action == BluetoothDevice.ACTION_ACL_CONNECTED)
                Diag.log(ctx, "Bluetooth $name verbunden – automatischer Start ist aus")
            return
        }

        if (action == BluetoothDevice.ACTION_ACL_CONNECTED) {
            // Eine alte Trennung desselben Geräts ist damit erledigt.
            val last = prefs.loadDisconnect(); if (last != null && last.optString("addr").equals(addr, true)) prefs.saveDisconnect(null, 0)
            if (!TripService.send(ctx, "arm") { putExtra("addr", addr); putExtra("vehicleId", vehicle.optString("vehicleId")); putExtra("name", vehicle.optString("name")) }) {
                // Android verweigert den Start gerade – wenigstens melden, damit der Nutzer von Hand starten kann.
                Diag.log(ctx, "Bluetooth $name verbunden – Android hat den Start im Hintergrund verweigert")
                Notif.hint(ctx, "${vehicle.optString("name", "Fahrzeug")} verbunden",
                    "Antippen, um die Fahrt aufzuzeichnen. (Android hat den automatischen Start gerade nicht erlaubt.)")
            }
        } else {
            // The disconnect time is saved before and regardless of the disarm, so the end can be
            // caught up later if the service doesn't start.
            prefs.saveDisconnect(addr, System.currentTimeMillis())
            // Fahrt beenden – nur, wenn der Dienst läuft oder eine Fahrt offen ist.
            val shouldDisarm = TripService.state != TripService.IDLE || TripStore(ctx).active() != null
            // If sending fails, only a log entry is written. The saved disconnect stays for
            // catching up.
            if (shouldDisarm && !TripService.send(ctx, "disarm") { putExtra("addr", addr) }) {
                Diag.log(ctx, "Bluetooth $name getrennt – Android hat den Dienst gerade nicht gestartet, Ende wird nachgeholt")
            }
        }
    }
}
