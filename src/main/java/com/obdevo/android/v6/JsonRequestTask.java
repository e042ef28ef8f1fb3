/*
 * Sends one HTTP request and parses the reply body as a JSON object. Parameters arrive as a flat
 * array of alternating names and values and are URL-encoded into a form string. GET appends that
 * string to the URL; POST sends it as the body, along with the WebView's cookies for the URL. The
 * request runs either as an AsyncTask or on the caller's thread through doSynchronous. A failure
 * yields null, and the exception is kept for getException.
 */
package com.obdevo.android.v6;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result is null on any failure in the request, status check or parse.
 */
public class JsonRequestTask extends AsyncTask<String, Void, JSONObject> {
    private final String urlString;
    private final boolean isPost;
    private static final String ENCODING = "UTF-8";
    /**
     * Set by a failing doInBackground and never cleared, so a later successful call on the same
     * task still reports it.
     */
    private Exception err = null;

    public JsonRequestTask(String url, boolean isPost) {
        this.urlString = url;
        this.isPost = isPost;
    }

    /**
     * Without a flag the request is a POST.
     */
    public JsonRequestTask(String url) {
        this(url, true);
    }

    /**
     * Runs the network call on the calling thread, which Android does not allow on the main
     * thread. param must not be null, since param(null) dereferences it.
     */
    public JSONObject doSynchronous(JSONObject param) {
        return doInBackground(param(param));
    }
    
    @Override
    protected JSONObject doInBackground(String... param) {
        JSONObject rc = null;
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection conn = null;
        try {
            String s = encodeParameters(param);
            String url = urlString;
            // Parameters go into the query only for GET. They join with '&' when the URL already
            // has a '?', e.g. "list?x=1" plus "a=b" gives "list?x=1&a=b".
            if(s.length() > 0 && !isPost) {
                StringBuilder urlBuilder = new StringBuilder(urlString);
                urlBuilder.append(urlString.indexOf('?')<0 ? '?' : '&');
                urlBuilder.append(s);
                url = urlBuilder.toString();
            }
            URL httpUrl = new URL(url);
            conn = (HttpURLConnection)httpUrl.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setConnectTimeout(10*1000);
            // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
            conn.setInstanceFollowRedirects(false);
            conn.setReadTimeout(30*1000);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            if(isPost) {
                conn.setRequestMethod("POST");
                // set cookie, if applicable
                CookieManager cm = CookieManager.getInstance();
                // Cookies come from the WebView's shared store for the target URL, so the POST
                // carries the same session as the web pages.
                String cookie = cm.getCookie(urlString);
                if(null!=cookie && cookie.length()>0) {
                    conn.setRequestProperty("Cookie", cookie);
                }
                byte[] body = s.getBytes(ENCODING);
                conn.setRequestProperty("Content-Type", 
                        "application/x-www-form-urlencoded");
                conn.setRequestProperty("Length", String.valueOf(body.length));
                conn.setDoOutput(true);
                out = conn.getOutputStream();
                out.write(body);
                out.flush();
                out.close();
            } else {
                conn.setRequestMethod("GET");
            }
            int responseCode = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, throws; the exception is
            // stored in err and null is returned.
            if(responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("JsonRequestTask response code: "
                        + responseCode + " for url: "+urlString);
            }
            in = conn.getInputStream();
            String json = readString(in);
            rc = new JSONObject(json);
        } catch(Exception e) {
            err = e;
            Log.d("ObdeVo", "JsonRequestTask exception: "
                    + e + " for url: "+urlString);
        }
        // The streams and the connection are closed after the try block on both the success and
        // failure paths. A stream already closed on success is simply closed again.
        if(null!=out) {
            try {
                out.close();
            } catch(Exception e) {
                Log.d("ObdeVo", "JsonRequestTask out close exception: "
                        + e + " for url: "+urlString);
            }
        }
        if(null!=in) {
            try {
                in.close();
            } catch(Exception e) {
                Log.d("ObdeVo", "JsonRequestTask in close exception: "
                                + e + " for url: "+urlString);
            }
        }
        if(null!=conn) {
            conn.disconnect();
        }
        return rc;
    }

    /**
     * Encodes pairs as name=value joined by '&', using form encoding (space becomes '+'). An
     * odd-length array gives the last name an empty value, e.g. ["a","1 2","b"] gives "a=1+2&b=".
     * An empty array gives "".
     */
    private String encodeParameters(String[] param) throws IOException {
        StringBuilder b = new StringBuilder();
        for(int i=0;i<param.length;i+=2) {
            if(i>0) {
                b.append("&");
            }
            b.append(URLEncoder.encode(param[i], ENCODING));
            b.append("=");
            if(i+1 < param.length) {
                b.append(URLEncoder.encode(param[i+1], ENCODING));
            }
        }
        return b.toString();
    }

    public Exception getException() {
        return(err);
    }
    
    /**
     * Flattens an object into alternating names and values in the order names() returns. Values
     * pass through optString, so numbers and nested objects become their text, e.g. {"n":3} gives
     * ["n","3"].
     */
    public static String[] param(JSONObject params) {
        JSONArray names = params.names();
        // names() is null for an object without keys
        if(null==names) {
            return new String[0];
        }
        String[] rc = new String[names.length()*2];
        for(int i=0;i<names.length();i++) {
            rc[i*2] = names.optString(i);
            rc[i*2+1] = params.optString(rc[i*2]);
        }
        return rc;
    }
    
    /**
     * Reads the whole stream as UTF-8 in 8192-char chunks, whatever charset the server declares.
     */
    static String readString(InputStream is) throws IOException {
        StringBuilder bldr = new StringBuilder();
        BufferedReader rdr =
                new BufferedReader(new InputStreamReader(is, ENCODING));
        char[] buffer = new char[8192];
        int nread;
        while((nread = rdr.read( buffer )) >= 0) {
          bldr.append(buffer, 0, nread);
        }
        return bldr.toString();
    }
}
