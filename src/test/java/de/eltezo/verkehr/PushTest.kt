package de.eltezo.verkehr

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val service = Robolectric.buildService(PushService::class.java).create().get()

    private fun push(title: String, extra: JSONObject.() -> Unit = {}) = service.onMessageReceived(RemoteMessage(Bundle().apply {
        putString("p", JSONObject().put("title", title).put("body", "Zwischen Eching und Allershausen").apply(extra).toString())
    }))

    @Test fun messageShowsNotificationWithDeepLinkAndMapAction() {
        push("Stau auf der A9") {
            put("url", "/verkehr/?app_mode=1&tab=live"); put("aid", "A9"); put("tag", "verkehr-A9")
            put("mapsUrl", "https://maps.example/?q=48.4,11.6")
        }
        val n = notifications().single()
        assertEquals("Stau auf der A9", n.title())
        assertEquals("Zwischen Eching und Allershausen", n.text())
        assertEquals("/?app_mode=1&tab=live&aid=A9", shadowOf(n.contentIntent).savedIntent.getStringExtra("url"))
        val map = shadowOf(n.actions.first { it.title.contains("Karte") }.actionIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, map.action)
        assertEquals("https://maps.example/?q=48.4,11.6", map.dataString)
    }

    @Test fun recentMessagesKeepTheNewestFirst() {
        push("Erste")
        pass(Duration.ofSeconds(5))
        push("Zweite") { put("tag", "verkehr-2") }
        val recent = JSONArray(Prefs(app).recentPush)
        assertEquals(listOf("Zweite", "Erste"), (0 until recent.length()).map { recent.getJSONObject(it).getString("title") })
    }

    @Test fun newTokenIsStored() {
        service.onNewToken("token-1")
        assertEquals("token-1", Prefs(app).fcmToken)
    }
}
