/*
 * Refreshes widgets in the background through WorkManager. plan either enqueues one unique
 * periodic request under NAME or cancels it, and doWork calls EltezoWidget.refreshNow each run.
 */
package de.eltezo.verkehr

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Periodische Aktualisierung alle 15 min. */
class WidgetWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        // The second argument is 4 × 60 × 1000 = 240000 ms. Errors are ignored and success is
        // always returned, so a failed run is never retried.
        try { EltezoWidget.refreshNow(applicationContext, 4 * 60 * 1000L) } catch (e: Exception) {}
        return Result.success()
    }

    companion object {
        private const val NAME = "widget-refresh"
        /** on → 15-min-Abruf planen; off → stoppen. */
        fun plan(ctx: Context, on: Boolean) {
            try {
                val wm = WorkManager.getInstance(ctx.applicationContext)
                if (!on) { wm.cancelUniqueWork(NAME); return }
                val req = PeriodicWorkRequest.Builder(WidgetWorker::class.java, 15, TimeUnit.MINUTES).build()
                // With KEEP, calling plan(true) again leaves an existing schedule and its timing
                // untouched.
                wm.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req)
            } catch (e: Exception) {}
        }
    }
}
