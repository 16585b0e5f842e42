/*
 * Runs the SDK, built through Welredor.Builder, against a local server on port 8091. Its
 * background jobs are checked by polling what that server recorded: requests, events, user
 * properties and errors. Polling uses real time with a deadline, while page timing is driven by
 * idling Robolectric's main looper, which moves its clock. Every test must call build, because the
 * after hook closes the lateinit instance before stopping the server.
 */
package com.welredor.android

import android.net.Uri
import android.os.Looper
import com.appnexus.opensdk.BannerAdView
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.welredor.android.ads.buildWithWelredorTargeting
import com.welredor.android.appnexus.addWelredorTargeting
import com.welredor.android.identify.db.model.AliasEntity
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response
import servers.welredor.WelredorServer
import java.io.File
import java.time.Duration
import java.util.UUID

/** The SDK's jobs against the server stand-in, through Welredor.Builder as AlmaDMP builds it. */
@RunWith(RobolectricTestRunner::class)
class WelredorTest {

    private val server = WelredorServer()
    private lateinit var welredor: Welredor
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * The deep-script test stops this server and starts another on the same port, so the port
     * stays fixed.
     */
    @Before
    fun startServer() = server.start(8091)

    @After
    fun stop() {
        welredor.close()
        server.stop()
    }

    private fun build() {
        // The custom alias type and value join as am_aaid:device-aaid in the server's alias
        // owners, which is the key the identify test seeds.
        welredor = Welredor.Builder()
            .context(context)
            .workspaceId(UUID(0, 0))
            .apiKey(UUID(0, 1))
            .customAlias(Alias.create("am_aaid", "device-aaid"))
            .build()
    }

    private fun await(what: String, condition: () -> Boolean) {
        // Polls every 50 ms for up to 15 s of wall time. On timeout, check throws
        // IllegalStateException with the server's request log in the message.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; requests: ${server.requests}" }
            Thread.sleep(50)
        }
    }

    private fun awaitIdentified() = await("identify") { "POST /identify" in server.requests }

    /**
     * Starts a page view with ISP info and a universal block whose primaryCategory equals the
     * title. It returns the tracker, which callers close or keep open.
     */
    private fun sportsPage(title: String = "Urheilu") = welredor.trackPage(
        EventProperties.Builder()
            .with("isp_info", EventProperties.ISP_INFO)
            .with("universal", EventProperties.Builder().with("primaryCategory", title).withStrings("tags", listOf("jääkiekko")).build())
            .build(),
        title, Uri.parse("https://www.newsreader.example"), null
    )

    /**
     * Walks nested keys by treating each step as an object. A missing key gives null, and the next
     * step throws.
     */
    private fun JsonObject.at(vararg path: String) = path.fold(this as com.google.gson.JsonElement) { e, key -> e.asJsonObject[key] }

    private fun sent(name: String) = server.events.values.filter { it["name"].asString == name }

    private fun errorMessages() = server.errors.map { it["errorMessage"].asString }

    @Test
    fun startIdentifiesTheUserAndInitialisesTheEngineWithTheUsersEvents() {
        // Two seeded page views for the known user let the engine produce reactions from past
        // events once identify maps the custom alias to that user.
        server.aliasOwners["am_aaid:device-aaid"] = "known-user"
        repeat(2) {
            server.events["e$it"] = JsonParser.parseString(
                """{"id":"e$it","userId":"known-user","name":"page_view","time":$it,"properties":{"universal":{"primaryCategory":"Urheilu"}}}"""
            ).asJsonObject
        }
        build()
        await("reactions") { welredor.currentReactions.isNotEmpty() }
        assertEquals(mapOf("dfp" to listOf("0042"), "appnexus_adserver" to listOf("007")), welredor.currentReactions)
        assertEquals("known-user", welredor.currentUserId())
        assertTrue(server.requests.containsAll(listOf("GET /config", "GET /script", "GET /users/known-user/events")))
        // The advertising id alias is awaited separately, after the reactions, and must belong to
        // the same user.
        val aaid = AdvertisingIdClient.getAdvertisingIdInfo(context).id
        await("aaid alias") { server.aliasOwners["aaid:$aaid"] == "known-user" }
    }

    @Test
    fun aPageViewIsSentAndItsCloseSendsTheActiveTime() {
        build()
        val tracker = sportsPage()
        val viewId = welredor.viewId()
        // Idling the paused main looper advances the clock. Here 5 s active, 10 s paused and 3 s
        // active give the 8000 ms of active time checked below.
        val clock = shadowOf(Looper.getMainLooper())
        clock.idleFor(Duration.ofSeconds(5))
        tracker.pause()
        clock.idleFor(Duration.ofSeconds(10))
        tracker.resume()
        clock.idleFor(Duration.ofSeconds(3))
        tracker.close()
        assertNull(welredor.viewId())
        await("view and engagement") { sent("page_view").isNotEmpty() && sent("page_engagement").isNotEmpty() }
        val view = sent("page_view").single()
        assertEquals(viewId, view["viewId"].asString)
        assertEquals("Urheilu", view.at("properties", "universal", "primaryCategory").asString)
        assertEquals(EventProperties.ISP_INFO, view.at("properties", "isp_info").asString)
        val engagement = sent("page_engagement").single()
        assertEquals(viewId, engagement["viewId"].asString)
        assertEquals(8000L, engagement.at("properties", "activeTime").asLong)
    }

    @Test
    fun processedPageViewsGiveTheTargetingItsSegments() {
        build()
        awaitIdentified()
        // After one closed and one still-open page view, the test waits for reactions before
        // reading the targeting.
        sportsPage().close()
        sportsPage()
        await("reactions") { welredor.currentReactions.isNotEmpty() }

        val banner = BannerAdView(context)
        banner.addWelredorTargeting(welredor)
        val keywords = banner.customKeywords.map { it.first to it.second }
        // ptime is left out because it carries the current time, which is checked by pattern
        // below.
        assertEquals(listOf("welredor" to "7", "puid" to welredor.currentUserId()), keywords.filter { it.first != "ptime" })

        val targeting = AdManagerAdRequest.Builder().buildWithWelredorTargeting(welredor).customTargeting
        assertEquals(listOf("42"), targeting.getStringArrayList("welredor"))
        assertEquals(UUID(0, 0).toString(), targeting.getString("prmtvwid"))
        assertEquals(welredor.viewId(), targeting.getString("prmtvvid"))
        assertEquals(welredor.sessionId(), targeting.getString("prmtvsid"))
        assertTrue(targeting.getString("ptime")!!.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
    }

    @Test
    fun aScriptThatRecursesDeeplyRunsOnTheEngineThread() {
        // The stand-in's script and a walk 250 levels deep, each level called back by forEach.
        val script = File.createTempFile("script", ".js").apply { deleteOnExit() }
        // Each of the 250 levels adds a call to depth and a forEach callback, so the script nests
        // about 500 calls deep. The test passes only if reactions still arrive.
        script.writeText(File("stubs/data/welredor/script.js").readText() + """
            function depth(node) { var n = 1; node.children.forEach(function (c) { n += depth(c); }); return n; }
            for (var i = 0, tree = { children: [] }, node = tree; i < 250; i++) node = node.children[0] = { children: [] };
            depth(tree);
        """)
        // The default server is stopped first to free port 8091 for the one serving this script.
        server.stop()
        val deep = WelredorServer(script).apply { start(8091) }
        try {
            build()
            await("identify") { "POST /identify" in deep.requests }
            sportsPage().close()
            sportsPage()
            await("reactions") { welredor.currentReactions.isNotEmpty() }
        } finally {
            deep.stop()
        }
    }

    @Test
    fun staleAliasPropertiesArePublishedOnceAndStoredAsNotStale() {
        build()
        awaitIdentified()
        val userId = welredor.currentUserId()
        // A stale alias with a plan property is expected to be sent once, then stored as not
        // stale. The wait detects this when the stale query comes back empty.
        welredor.aliasDao.insertAliases(AliasEntity(userId, "am_aaid", "device-aaid", mapOf("plan" to "free"), stale = true))
        await("not stale") { welredor.aliasDao.stalePropertyAliases().blockingFirst().isEmpty() }
        assertEquals("free", server.users[userId]!!["plan"].asString)
        assertEquals(1, server.requests.count { it == "POST /users/$userId/properties" })
    }

    @Test
    fun aliasPropertiesRefusedAreReportedAndOnesCutOffWait() {
        // offline-user's path gets a failure entry. Its call is expected to be made but not
        // reported, while unknown-user's refusal is reported.
        server.failures["/users/offline-user/"] = 0
        build()
        welredor.aliasDao.insertAliases(AliasEntity("unknown-user", "a", "1", mapOf("x" to "y"), stale = true))
        welredor.aliasDao.insertAliases(AliasEntity("offline-user", "b", "2", mapOf("x" to "y"), stale = true))
        await("4xx report") { errorMessages().any { "unknown-user" in it } }
        await("cut-off call") { "POST /users/offline-user/properties" in server.requests }
        // The one-second pause gives any report for offline-user time to arrive before checking
        // that none did. Both aliases must still be stale afterwards.
        Thread.sleep(1000)
        assertTrue(errorMessages().none { "offline-user" in it })
        assertEquals(setOf("unknown-user", "offline-user"), welredor.aliasDao.stalePropertyAliases().blockingFirst().map { it.welredorId }.toSet())
    }

    @Test
    fun errorsWithinTheQuotaAreSentWithTheScriptHeader() {
        build()
        await("script") { "GET /script" in server.requests }
        // The pause after the script request comes before any report is made, and the first error
        // sent must carry the script referrer.
        Thread.sleep(500)
        // Eight reports are made, but only failure 0 to 4 reach the server while the store still
        // ends empty. Reports past that quota are therefore dropped, not kept.
        repeat(7) { welredor.errorReporter.report("failure $it", IllegalStateException("boom")) }
        welredor.errorReporter.report("http", HttpException(Response.error<Any>(500, "".toResponseBody())))
        await("reported") { welredor.errorDao.unpublishedErrors().blockingFirst().isEmpty() && server.errors.size >= 5 }
        assertEquals((0..4).map { "failure $it" }, errorMessages().distinct().sorted())
        assertEquals("welredor-script 1", server.errors[0]["referrer"].asString)
    }

    @Test
    fun errorReportsAreKeptOnServerErrorsAndDroppedOnClientErrors() {
        // While the errors endpoint returns 500, the report stays in the store. After switching to
        // 400, the store empties even though the server accepted nothing, so client errors drop
        // reports, including the one kept before.
        server.failures["/errors"] = 500
        build()
        await("script") { "GET /script" in server.requests }
        welredor.errorReporter.report("kept", null)
        await("500") { "POST /errors" in server.requests }
        Thread.sleep(500)
        assertEquals(listOf("kept"), welredor.errorDao.unpublishedErrors().blockingFirst().map { it.errorMessage })
        server.failures["/errors"] = 400
        welredor.errorReporter.report("dropped", null)
        await("400") { welredor.errorDao.unpublishedErrors().blockingFirst().isEmpty() }
        assertTrue(server.errors.isEmpty())
    }

    @Test
    fun closeStopsTheJobs() {
        build()
        awaitIdentified()
        // Requests are counted half a second after close, and a page view made afterwards must add
        // none within 1.5 s.
        welredor.close()
        Thread.sleep(500)
        val requests = server.requests.size
        sportsPage().close()
        Thread.sleep(1500)
        assertEquals(requests, server.requests.size)
    }
}
