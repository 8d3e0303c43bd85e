/*
 * Tests the remote config: ROUTE is placed first in StandIns.web's route list. It answers a lookup
 * host starting with "lookup1." with the site, player and mirror addresses, and answers
 * player.example's /api/config with a config whose "u" is the number of config requests served so
 * far. The first test fetches through AppKeys.fetchConfig, checks the values copied into
 * RemoteConfig, and then compares a reuse of the cache with a second fetch. The second test seeds
 * the preferences directly and checks that a cached config survives.
 */
package com.bumptech.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.core.AppKeys;
import app.core.RemoteConfig;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;
import stubs.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigCacheTest {
    /**
     * Counts config requests answered; the reuse assertion depends on it staying at 1 until the
     * second fetch.
     */
    static int served;
    /**
     * Returns null for every other host and path.
     */
    static final WebStandIn.Route ROUTE = (host, path, q, ex) -> {
        if (host.startsWith("lookup1.") && path.equals("/")) {
            return new JSONObject().put("kind", "where").put("u", 1000L).put("site", "https://site.example")
                    .put("direct", "https://player.example").put("playerUrl", "https://player.example")
                    .put("mirrors", new org.json.JSONArray().put("https://m.site.example")).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (host.equals("player.example") && path.equals("/api/config")) {
            served++;
            // "u" equals the running count, so the first config carries 1 and the next carries 2.
            // Only "rank" is listed under features.
            return new JSONObject().put("u", served).put("minVersion", 17).put("maintenance", "")
                    .put("features", new JSONObject().put("rank", false)).toString().getBytes(StandardCharsets.UTF_8);
        }
        return null;
    };

    Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The route list is static and shared, so the route is removed to keep it from answering
        // in later tests.
        StandIns.web.routes.remove(ROUTE);
    }

    @Test
    public void lookupStoresTheSiteThenTheConfigIsFetchedCachedAndReused() throws Exception {
        StandIns.start();
        // Index 0 puts this route ahead of any already in the list.
        StandIns.web.routes.add(0, ROUTE);
        assertNull(e_2.d(ctx()));
        JSONObject cfg = AppKeys.fetchConfig(ctx());
        assertEquals(1, cfg.optInt("u"));
        assertEquals("https://site.example", e_2.w(ctx()));
        assertTrue(e_2.n(ctx(), "m.site.example"));
        assertFalse(e_2.n(ctx(), "evil.example"));
        // The fetch copies minVersion from the config into RemoteConfig's static field.
        assertEquals(17, RemoteConfig.minVersion);
        assertFalse(RemoteConfig.isFeatureEnabled("rank"));
        // "finds" is absent from features, yet it counts as enabled; only a listed false turns a
        // feature off.
        assertTrue(RemoteConfig.isFeatureEnabled("finds"));
        // A fresh cached config is reused without asking the server; a forced fetch asks again.
        assertEquals(1, e_2.m(ctx(), false).optInt("u"));
        // served is still 1, which shows no config request was made for that call.
        assertEquals(1, served);
        assertEquals(2, e_2.m(ctx(), true).optInt("u"));
        assertEquals(2, e_2.d(ctx()).optInt("u"));
    }

    @Test
    public void aFailedFetchKeepsTheCachedConfig() throws Exception {
        // This test never adds ROUTE, and the cached config carries u = 5.
        e_2.t(ctx()).edit().putString("direct", "https://player.example").putString("cfg", "{\"u\":5}").apply();
        assertNull(e_2.m(ctx(), true));
        assertEquals(5, e_2.d(ctx()).optInt("u"));
        assertNull(e_2.x("not json"));
    }
}
