// Stand-in for okhttputils' PersistentCookieStore (library not served): an okhttp3 CookieJar that
// keeps the cookies servers set in SharedPreferences and sends them back on matching requests.
package com.lzy.okhttputils.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.lzy.okhttputils.OkHttpUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * This class implements CookieJar itself, so it goes straight to the OkHttpClient. In the library,
 * the store implements the library's own CookieStore and is wrapped in a CookieJarImpl.
 */
public class PersistentCookieStore implements CookieJar {

    private final SharedPreferences prefs;
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public PersistentCookieStore() {
        prefs = OkHttpUtils.getContext().getSharedPreferences("okhttputils_cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String domain = e.getKey().substring(e.getKey().lastIndexOf('|') + 1);
            Cookie cookie = Cookie.parse(new HttpUrl.Builder().scheme("http").host(domain).build(), (String) e.getValue());
            if (cookie != null) cookies.put(e.getKey(), cookie);
        }
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : list) {
            String key = cookie.name() + ";" + cookie.path() + "|" + cookie.domain();
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                cookies.remove(key);
                editor.remove(key);
            } else {
                cookies.put(key, cookie);
                editor.putString(key, cookie.toString());
            }
        }
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Cookie cookie : cookies.values()) {
            if (cookie.expiresAt() >= now && cookie.matches(url)) result.add(cookie);
        }
        return result;
    }
}
