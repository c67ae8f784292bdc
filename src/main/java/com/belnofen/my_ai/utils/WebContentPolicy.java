/*
 * Allows navigation only to https URLs with a host, or to plain http on app-host.example and its
 * subdomains. URLs that fail to parse, have no host, carry user info or target the asset host are
 * refused.
 */
package com.belnofen.my_ai.utils;

import java.net.URI;
import java.util.Locale;

/** Decides which URLs may be navigated to. */
public final class WebContentPolicy {

    public static final String ASSET_HOST = "appassets.androidplatform.net";

    private WebContentPolicy() {
        // Utility class
    }

    public static boolean canNavigate(String rawUrl) {
        URI uri = parse(rawUrl);
        if (uri == null || uri.getHost() == null || uri.getUserInfo() != null
                || ASSET_HOST.equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return true;
        }
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return "http".equalsIgnoreCase(uri.getScheme())
                && ("app-host.example".equals(host) || host.endsWith(".app-host.example"));
    }

    private static URI parse(String rawUrl) {
        if (rawUrl == null) {
            return null;
        }
        try {
            return URI.create(rawUrl);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
