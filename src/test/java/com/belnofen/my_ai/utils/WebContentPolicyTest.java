/*
 * Pins WebContentPolicy.canNavigate: https may go to any host, plain http only to app-host.example
 * and its subdomains. URLs with user info, the asset host, file URLs, unparsable URLs and null are
 * all refused.
 */
package com.belnofen.my_ai.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebContentPolicyTest {
    @Test
    public void httpsGoesAnywhereButPlainHttpOnlyToTheAppHost() {
        assertTrue(WebContentPolicy.canNavigate("https://www.example.org/privacy"));
        assertTrue(WebContentPolicy.canNavigate("http://app-host.example/a"));
        assertTrue(WebContentPolicy.canNavigate("http://docs.app-host.example/a"));
        // xapp-host.example only ends with the host's text, so a subdomain match must need a dot
        // before it.
        assertFalse(WebContentPolicy.canNavigate("http://xapp-host.example/a"));
        assertFalse(WebContentPolicy.canNavigate("ftp://app-host.example/a"));
    }

    @Test
    public void userInfoAssetHostAndBrokenUrlsAreRefused() {
        assertFalse(WebContentPolicy.canNavigate("https://user@www.example.org/"));
        assertFalse(WebContentPolicy.canNavigate("https://" + WebContentPolicy.ASSET_HOST + "/x"));
        assertFalse(WebContentPolicy.canNavigate("file:///android_asset/html/index.html"));
        assertFalse(WebContentPolicy.canNavigate("https://bad host/"));
        assertFalse(WebContentPolicy.canNavigate(null));
    }
}
