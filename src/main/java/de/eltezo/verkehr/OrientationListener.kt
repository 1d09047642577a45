/*
 * Turns sensor angles into a rotation code from 0 to 3 and ignores angles in the gaps between
 * bands, such as 40. Each change updates service.physRot and reschedules rotCheck, so rotCheck
 * runs only after 2.5 seconds without a change.
 */
package de.eltezo.verkehr

import android.hardware.SensorManager
import android.view.OrientationEventListener

class OrientationListener(private val service: DashcamService) : OrientationEventListener(service, SensorManager.SENSOR_DELAY_NORMAL) {
    override fun onOrientationChanged(angle: Int) {
        if (angle == ORIENTATION_UNKNOWN) return
        val r = when {           // physische Haltung des Geräts
            angle in 55..125 -> 3
            angle in 145..215 -> 2
            angle in 235..305 -> 1
            // For example, 90 gives 3 and 10 gives 0.
            angle in 325..359 || angle in 0..35 -> 0
            else -> return
        }
        if (r == service.physRot) return
        service.physRot = r
        service.main.removeCallbacks(service.rotCheck)
        service.main.postDelayed(service.rotCheck, 2500L)
    }
}
