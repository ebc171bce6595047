/*
 * Acts as one shared resolver for every client built with it and swaps its target in place, so
 * start() redirects lookups of clients already built without rebuilding them. The DNS-over-HTTPS
 * resolver sends its queries through its own new OkHttpClient, which uses the system resolver, so
 * those queries never pass through this class.
 */
package com.norvarel.framework.http.dns;

import android.content.Context;

import com.norvarel.framework.http.basic.HttpSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

/**
 * The clients' resolver: the system's until start(), then DNS-over-HTTPS at HttpSettings.httpDnsUrl.
 */
public class HttpDnsHelper implements Dns {
    private static HttpDnsHelper instance;

    /**
     * The only state: Dns.SYSTEM means not started and anything else means started, which is
     * exactly what isStarted tests.
     */
    private Dns dns = Dns.SYSTEM;

    public static HttpDnsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new HttpDnsHelper();
        }
        return instance;
    }

    public boolean isStarted() {
        return dns != Dns.SYSTEM;
    }

    public void start(Context context) {
        // httpDnsUrl is read at this moment, so it must be set before start; HttpUrl.get throws
        // IllegalArgumentException for a malformed URL, and calling start again replaces the
        // resolver with a fresh one.
        dns = new DnsOverHttps.Builder()
                .client(new OkHttpClient())
                .url(HttpUrl.get(HttpSettings.getInstance().httpDnsUrl))
                .build();
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Delegates to whichever resolver is current when the lookup happens.
        return dns.lookup(hostname);
    }
}
