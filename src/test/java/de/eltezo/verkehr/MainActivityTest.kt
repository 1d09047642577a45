package de.eltezo.verkehr

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start(i: Intent) = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
    private fun loaded(a: MainActivity) = shadowOf(a.web).lastLoadedUrl

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @After fun end() = Services.reset()

    @Test fun leavingTheScreenStartsVorDirComingBackStopsIt() {
        grantGps()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.pause().stop(); Services.run()
        assertTrue(UnterwegsService.running)
        c.restart().resume(); Services.run()
        assertFalse(UnterwegsService.running)
    }

    @Test fun ownLinkFromIntentOpensInTheAppForeignDoesNot() {
        val own = "https://app.example/?app_mode=1&open=logbook"
        assertEquals(own, loaded(start(Intent(Intent.ACTION_VIEW, Uri.parse(own)))))
        assertEquals(HOME_URL, loaded(start(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example.evil/?app_mode=1")))))
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.newIntent(Intent().putExtra("url", "/?app_mode=1&tab=live"))
        assertEquals("https://app.example/?app_mode=1&tab=live", loaded(c.get()))
    }

    @Test fun failedOwnPageShowsTheOfflinePageAndReloadsOnANewNetworkOnly() {
        val own = "https://app.example/?app_mode=1&open=logbook"
        val a = start(Intent(Intent.ACTION_VIEW, Uri.parse(own)))
        shadowOf(a.web).webViewClient.onReceivedError(a.web, request(own), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertTrue(shadowOf(a.web).lastLoadDataWithBaseURL.data.contains("Keine Verbindung"))
        // The system reports the network that is already there at once: that is no return of the net.
        val cm = a.getSystemService(ConnectivityManager::class.java)!!
        val cb = shadowOf(cm).networkCallbacks.single()
        cb.onAvailable(cm.activeNetwork!!)
        assertEquals(own, loaded(a))
        cb.onAvailable(ShadowNetwork.newInstance(7))
        assertEquals(HOME_URL, loaded(a))
    }

    @Test fun outsideLinkGoesToAnotherAppOwnStays() {
        val a = start(Intent())
        val client = shadowOf(a.web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://app.example/?app_mode=1&open=fuel")))
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://maps.example/?q=48,11")))
        val out = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://maps.example/?q=48,11", out.dataString)
        a.openExternal("javascript:alert(1)")
        assertNull(shadowOf(a).nextStartedActivity)
        // An intent: link that no app takes falls back to its browser URL, under the same scheme check.
        shadowOf(app).checkActivities(true)
        for (fb in listOf("https://maps.example/", "file:///sdcard/x.html")) shadowOf(a.packageManager)
            .addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(fb)), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "View" } })
        a.openExternal("intent://x#Intent;scheme=none;S.browser_fallback_url=https%3A%2F%2Fmaps.example%2F;end")
        assertEquals("https://maps.example/", shadowOf(a).nextStartedActivity.dataString)
        a.openExternal("intent://x#Intent;scheme=none;S.browser_fallback_url=file%3A%2F%2F%2Fsdcard%2Fx.html;end")
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
