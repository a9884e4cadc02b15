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

    /** Primary first, fallback after. */
    static final String[] API = {
            "https://primary-host.example",                     // primary
            "https://fallback-host.example"                     // fallback
    };

    private Config() {}
}
