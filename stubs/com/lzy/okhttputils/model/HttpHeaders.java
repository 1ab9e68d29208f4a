// Stand-in for okhttputils' HttpHeaders (library not served): the headers added to every request.
package com.lzy.okhttputils.model;

import java.util.LinkedHashMap;

public class HttpHeaders {

    public final LinkedHashMap<String, String> headersMap = new LinkedHashMap<>();
}
