/*
 * An ordered list of API base URLs, which Account.request tries in turn starting from the host
 * that last answered.
 */
package ru.telsania.keys;

/**
 * API hosts. The first is primary; later entries are fallbacks used when
 * a host is unreachable.
 */
final class Config {

    /** Primary first, fallback after; the keys.api property ("url,url") can replace them. */
    static final String[] API = System.getProperty("keys.api") != null
            ? System.getProperty("keys.api").split(",") : new String[] {
            "https://primary-host.example",                     // primary
            "https://fallback-host.example"                     // fallback
    };

    private Config() {}
}
