/*
 * Jackson-mapped body of one transfer request, assembled through a builder that changes a single
 * shared instance. The class-level NON_NULL rule drops null object fields from the JSON. The
 * primitive booleans createDir, httpFallback and saveBeforeOverwrite cannot be null, so they are
 * always written, as false when unset. The builder sets only createDir, destinationRoot, tags,
 * paths and saveBeforeOverwrite. Every other field stays null and is left out, unless Jackson
 * fills it when reading JSON.
 */
package com.renterio.aspera.connector.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Content of an Aspera transfer request.
 */
// Null fields are left out to keep the body minimal
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AsperaTransferRequestContent
{
    /**
     * Being a primitive boolean, this is always serialized, even with NON_NULL, and is false
     * unless withCreateDir sets it.
     */
    @JsonProperty("create_dir")
    private boolean createDir;

    @JsonProperty("aspera_connect_settings")
    private String asperaConnectSettings;

    @JsonProperty("cipher_allowed")
    private String cipherAllowed;

    @JsonProperty("content_protection")
    private String contentProtection;

    @JsonProperty("content_protection_password")
    private String contentProtectionPassword;

    private String cookie;

    @JsonProperty("destination_root")
    private String destinationRoot;

    private String direction;

    /**
     * Boxed Integer fields let an unset port or rate stay null and be left out of the body, where
     * an int would be sent as 0.
     */
    @JsonProperty("fasp_port")
    private Integer faspPort;

    @JsonProperty("http_fallback")
    private boolean httpFallback;

    @JsonProperty("http_fallback_port")
    private Integer httpFallbackPort;

    @JsonProperty("https_fallback_port")
    private Integer httpsFallbackPort;

    @JsonProperty("min_rate_kbps")
    private Integer minRateKbps;

    /**
     * Starts as an empty list, so it is written as [] even when no path was added, because
     * NON_NULL does not drop empty collections.
     */
    private List<AsperaPaths> paths = new ArrayList<>();

    @JsonProperty("rate_policy")
    private String ratePolicy;

    @JsonProperty("rate_policy_allowed")
    private String ratePolicyAllowed;

    @JsonProperty("remote_host")
    private String remoteHost;

    @JsonProperty("remote_user")
    private String remoteUser;

    @JsonProperty("source_root")
    private String sourceRoot;

    @JsonProperty("ssh_port")
    private Integer sshPort;

    private String sshfp;

    /**
     * Set only through withTag. Without that call it stays null and the tags key is omitted.
     */
    private AsperaTag tags;

    @JsonProperty("target_rate_kbps")
    private Integer targetRateKbps;

    private String token;

    private String destination;

    private String source;

    @JsonProperty("usage_id")
    private String usageId;

    @JsonProperty("xfer_retry")
    private Integer xferRetry;

    /**
     * Its JSON key uses hyphens, while the other keys use underscores. It has no getter and is
     * written because the annotation marks it as a property.
     */
    @JsonProperty("save-before-override")
    private boolean saveBeforeOverwrite;

    public boolean isCreateDir()
    {
        return createDir;
    }

    public String getAsperaConnectSettings()
    {
        return asperaConnectSettings;
    }

    public String getCipherAllowed()
    {
        return cipherAllowed;
    }

    public String getContentProtection()
    {
        return contentProtection;
    }

    public String getContentProtectionPassword()
    {
        return contentProtectionPassword;
    }

    public String getCookie()
    {
        return cookie;
    }

    public String getDestinationRoot()
    {
        return destinationRoot;
    }

    public String getDirection()
    {
        return direction;
    }

    public Integer getFaspPort()
    {
        return faspPort;
    }

    public boolean isHttpFallback()
    {
        return httpFallback;
    }

    public Integer getHttpFallbackPort()
    {
        return httpFallbackPort;
    }

    public Integer getHttpsFallbackPort()
    {
        return httpsFallbackPort;
    }

    public Integer getMinRateKbps()
    {
        return minRateKbps;
    }

    public List<AsperaPaths> getPaths()
    {
        return paths;
    }

    public String getRatePolicy()
    {
        return ratePolicy;
    }

    public String getRatePolicyAllowed()
    {
        return ratePolicyAllowed;
    }

    public String getRemoteHost()
    {
        return remoteHost;
    }

    public String getRemoteUser()
    {
        return remoteUser;
    }

    public String getSourceRoot()
    {
        return sourceRoot;
    }

    public Integer getSshPort()
    {
        return sshPort;
    }

    public String getSshfp()
    {
        return sshfp;
    }

    public AsperaTag getTags()
    {
        return tags;
    }

    public Integer getTargetRateKbps()
    {
        return targetRateKbps;
    }

    public String getToken()
    {
        return token;
    }

    public String getDestination()
    {
        return destination;
    }

    public String getSource()
    {
        return source;
    }

    public String getUsageId()
    {
        return usageId;
    }

    public Integer getXferRetry()
    {
        return xferRetry;
    }

    /**
     * Each call returns a new builder with its own fresh content instance.
     */
    public static AsperaTransferRequestContentBuilder builder()
    {
        return new AsperaTransferRequestContentBuilder();
    }

    public static class AsperaTransferRequestContentBuilder
    {
        /**
         * The builder changes this one instance directly. build returns it without copying, so
         * setter calls made after build still change the object already returned.
         */
        AsperaTransferRequestContent content = new AsperaTransferRequestContent();

        protected AsperaTransferRequestContentBuilder()
        {
        }

        public AsperaTransferRequestContentBuilder withCreateDir(boolean createDir)
        {
            content.createDir = createDir;
            return this;
        }

        public AsperaTransferRequestContentBuilder withDestinationRoot(String destinationRoot)
        {
            content.destinationRoot = destinationRoot;
            return this;
        }

        /**
         * A null or empty tag gives an AsperaTag with no renterio part, written as an empty object.
         * Any other text becomes the tag's transferId.
         */
        public AsperaTransferRequestContentBuilder withTag(String tag)
        {
            content.tags = StringUtils.isEmpty(tag) ? new AsperaTag() : new AsperaTag(tag);
            return this;
        }

        /**
         * Recreates the list if it has become null, then appends. It returns void, so it cannot be
         * chained like the with* methods.
         */
        public void addPaths(AsperaPaths path)
        {
            if (content.paths == null)
            {
                content.paths = new ArrayList<>();
            }
            content.paths.add(path);
        }

        public AsperaTransferRequestContent build()
        {
            return content;
        }

        /**
         * Returns void, unlike the other with* methods, so it must be called as a separate
         * statement.
         */
        public void withSaveBeforeOverwrite(boolean saveBeforeOverwrite)
        {
            content.saveBeforeOverwrite = saveBeforeOverwrite;
        }
    }
}
