/*
 * Hands http: URLs to Android's own HttpURLConnection (com.android.okhttp, which android-all
 * carries), as the device's system does, in place of the JDK's, which drops the body of a 401
 * answer to a POST. The start and the tests install it; the JVM takes one factory, so the first
 * install stands.
 */
package ru.telsania.keys;

import com.android.okhttp.HttpHandler;

import java.net.URL;

public final class AndroidHttp {

    private AndroidHttp() {}

    public static void install() {
        try { URL.setURLStreamHandlerFactory(p -> p.equals("http") ? new HttpHandler() : null); }
        catch (Error alreadySet) {}
    }
}
