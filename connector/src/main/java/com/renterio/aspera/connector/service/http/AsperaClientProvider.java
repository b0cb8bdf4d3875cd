package com.renterio.aspera.connector.service.http;

import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.service.AsperaNodeService;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.renterio.runtime.api.Framework;

/**
 * Provides HTTP clients for querying the Aspera node during an Aspera transfer.
 */
public class AsperaClientProvider {

    private final String asperaAccessKey;

    private final String asperaSecretKey;

    public static final String READ_TIMEOUT_PROPERTY = "aspera.transfer.client.read.timeout";

    public static final String DEFAULT_READ_TIMEOUT = "15";

    public static final String DEFAULT_CONNECT_TIMEOUT = "5";

    public static final String CONNECT_TIMEOUT_PROPERTY = "aspera.transfer.client.connect.timeout";

    public static final int SECOND_TO_MILLISECONDS = 1000;

    /**
     * Only the DOWNLOAD type reads the download key pair; every other action uses the general
     * access key pair.
     */
    protected AsperaClientProvider(String action) {
        Transfer.TYPE type = Transfer.TYPE.fromName(action);
        if (Transfer.TYPE.DOWNLOAD == type) {
            asperaAccessKey = Framework.getProperty("aspera.download.access.key.id", "");
            asperaSecretKey = Framework.getProperty("aspera.download.access.key.secret", "");
        } else {
            asperaAccessKey = Framework.getProperty("aspera.access.key.id", "");
            asperaSecretKey = Framework.getProperty("aspera.access.key.secret", "");
        }
    }

    /**
     * Build an http client to query the Aspera node
     */
    public static CloseableHttpClient forAction(String action) {
        // Properties are read again on each call, so configuration changes apply to the next
        // client. The caller owns the returned client and must close it.
        return new AsperaClientProvider(action).newClient();
    }

    /**
     * Returns a CredentialsProvider appropriate for the current configuration.
     * <p>
     * If the instance wide proxy configuration involves proxy authentication, valid credentials for the configured
     * proxy will be included for that scope. Credentials for the ASPERA node are included for the node's origin
     * </p>
     */
    protected CredentialsProvider buildCredsProvider() {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();

        // The node credentials are scoped to the node's host and port, so they are only offered to
        // that origin.
        HttpHost asperaNodeOrigin = HttpHost.create(
                Framework.getService(AsperaNodeService.class).getAsperaServerUrl());
        credsProvider.setCredentials(new AuthScope(asperaNodeOrigin),
                new UsernamePasswordCredentials(asperaAccessKey, asperaSecretKey));

        // Proxy credentials are added only when the Aspera proxy flag is on and both login and
        // password are non-blank.
        if (ProxyHelper.isConfigured() && ProxyHelper.isAuthenticate()) {
            credsProvider.setCredentials(new AuthScope(ProxyHelper.getHttpHost()),
                    new UsernamePasswordCredentials(ProxyHelper.getUsername(), ProxyHelper.getPassword()));
        }

        return credsProvider;
    }

    /**
     * Returns a RequestConfig appropriate for the current configuration, including specified connection and read
     * timeouts.
     */
    protected RequestConfig buildRequestConfig() {
        // Both properties are in seconds and converted to milliseconds. For example, the defaults
        // 15 and 5 give a 15000 ms socket timeout and a 5000 ms connect timeout.
        String readTimeout = Framework.getProperty(READ_TIMEOUT_PROPERTY);
        // A missing or empty property falls back to the default. Any other non-numeric value makes
        // parseInt throw NumberFormatException.
        if (StringUtils.isEmpty(readTimeout)) {
            readTimeout = DEFAULT_READ_TIMEOUT;
        }

        String connectTimeout = Framework.getProperty(CONNECT_TIMEOUT_PROPERTY);
        if (StringUtils.isEmpty(connectTimeout)) {
            connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        }

        RequestConfig.Builder config = RequestConfig.custom()
                                                    .setConnectTimeout(Integer.parseInt(connectTimeout)
                                                            * SECOND_TO_MILLISECONDS)
                                                    .setSocketTimeout(
                                                            Integer.parseInt(readTimeout) * SECOND_TO_MILLISECONDS);

        // Requests go through the proxy only when the host is set and the Aspera proxy flag is
        // enabled.
        if (ProxyHelper.isConfigured()) {
            config.setProxy(ProxyHelper.getHttpHost());
        }

        return config.build();
    }

    /**
     * Builds a new CloseableHttpClient appropriate for the current configuration
     */
    public CloseableHttpClient newClient() {
        // The request config and credentials are built at this point, from the configuration
        // current at this call.
        return HttpClients.custom()
                          .setDefaultRequestConfig(buildRequestConfig())
                          .setDefaultCredentialsProvider(buildCredsProvider())
                          .build();
    }
}
