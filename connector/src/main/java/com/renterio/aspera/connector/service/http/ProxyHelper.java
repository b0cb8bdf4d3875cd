/*
 * Reads HTTP proxy settings from framework properties through static lookups that re-read the
 * properties on every call. A proxy counts as configured only with a non-blank host and the enable
 * flag set, and it needs authentication only when both login and password are non-blank.
 */
package com.renterio.aspera.connector.service.http;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.renterio.runtime.api.Framework;

/**
 * Helps extract Http Proxy related configuration from renterio.conf.
 */
public class ProxyHelper {

    public static final String ASPERA_PROXY_ENABLED_FLAG = "renterio.aspera.enable.proxy";

    public static String getHostname() {
        return Framework.getProperty("renterio.http.proxy.host");
    }

    public static int getPort() {
        return getIntProperty("renterio.http.proxy.port", 3128);
    }

    public static String getUsername() {
        return Framework.getProperty("renterio.http.proxy.login");
    }

    /**
     * A missing password property becomes an empty string, so getPassword never returns null.
     */
    public static byte[] getPasswordBytes() {
        return Framework.getProperty("renterio.http.proxy.password", "").getBytes(StandardCharsets.UTF_8);
    }

    public static String getPassword() {
        return new String(getPasswordBytes(), StandardCharsets.UTF_8);
    }

    public static boolean isConfigured() {
        return StringUtils.isNotBlank(getHostname())
                && Boolean.parseBoolean(Framework.getProperty(ASPERA_PROXY_ENABLED_FLAG, "false"));
    }

    public static boolean isAuthenticate() {
        // The login has no default and may be null, which counts as blank here.
        return StringUtils.isNoneBlank(getUsername(), getPassword());
    }

    public static HttpHost getHttpHost() {
        return new HttpHost(getHostname(), getPort());
    }

    /**
     * A missing key yields the default, as with port 3128, but an empty or non-numeric value
     * throws NumberFormatException.
     */
    protected static int getIntProperty(String key, int defaultValue) {
        String value = Framework.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }
}
