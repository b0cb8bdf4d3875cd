/*
 * Holds one transfer specification as a plain Jackson data object. Callers fill it through setters
 * and an ObjectMapper writes it as JSON, or reads JSON back into it through the implicit
 * no-argument constructor and the setters. Keys come from @JsonProperty where it is present and
 * otherwise from the Java field name, so fields such as authentication, cipher, direction, paths,
 * sshfp, tags, token and cookie keep their own names as keys. Input keys that match no property
 * are skipped, and absent keys leave a field at its initial value. No method checks or links
 * values; each setter only stores its argument.
 */
package com.renterio.aspera.connector.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of an Aspera transfer specification.
 */
// Null fields are left out to keep the body minimal
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AsperaTransferSpecContent
{
    private String authentication;

    private String cipher;

    /**
     * NON_NULL never drops primitive booleans. create_dir, http_fallback and the three lock_ flags
     * are therefore always written, false unless set.
     */
    @JsonProperty("create_dir")
    private boolean createDir;

    @JsonProperty("destination_root")
    private String destinationRoot;

    private String direction;

    /**
     * Boxed so that an unset port can be told apart from a port set to zero: setFaspPort(0) writes
     * "fasp_port": 0, while the initial null writes nothing.
     */
    @JsonProperty("fasp_port")
    private Integer faspPort;

    @JsonProperty("http_fallback")
    private boolean httpFallback;

    /**
     * This port and https_fallback_port are separate Integers, so either can be set whether
     * httpFallback is true or false; no code here ties them to the flag.
     */
    @JsonProperty("http_fallback_port")
    private Integer httpFallbackPort;

    @JsonProperty("https_fallback_port")
    private Integer httpsFallbackPort;

    /**
     * Boxed Integer fields stay null until set and are then left out of the output, unlike the
     * booleans.
     */
    @JsonProperty("min_rate_cap_kbps")
    private Integer minRateCapKbps;

    @JsonProperty("min_rate_kbps")
    private Integer minRateKbps;

    /**
     * Defaults to an empty list written as []. After setPaths(null), "paths" is omitted and
     * getPaths returns null.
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
     * A tag with no renterio part is still non-null. It is written as "tags": {} rather than left
     * out.
     */
    private AsperaTag tags;

    @JsonProperty("target_rate_kbps")
    private Integer targetRateKbps;

    private String token;

    @JsonProperty("usage_id")
    private String usageId;

    /**
     * Jackson matches getXferRetry and setXferRetry to this field by its Java name, so all three
     * map to the single key "xfer_retry".
     */
    @JsonProperty("xfer_retry")
    private Integer xferRetry;

    /**
     * When JSON is read, a missing lock_rate_policy key leaves this false. Under Jackson's default
     * settings a JSON null for a primitive boolean is also read as false.
     */
    @JsonProperty("lock_rate_policy")
    private boolean lockRatePolicy;

    @JsonProperty("target_rate_cap_kbps")
    private Integer targetRateCapKbps;

    @JsonProperty("lock_target_rate")
    private boolean lockTargetRate;

    @JsonProperty("lock_min_rate")
    private boolean lockMinRate;

    /**
     * Without an annotation, the key is the field name itself, "resume".
     */
    private String resume;

    private String cookie;

    @JsonProperty("dgram_size")
    private Integer dgramSize;

    public void setToken(String token)
    {
        this.token = token;
    }

    public void setFaspPort(Integer faspPort)
    {
        this.faspPort = faspPort;
    }

    public Integer getSshPort()
    {
        return sshPort;
    }

    public void setSshPort(Integer sshPort)
    {
        this.sshPort = sshPort;
    }

    /**
     * The is prefix lets Jackson pair this getter with the boolean field, so the property keeps
     * the single key http_fallback rather than gaining a second one.
     */
    public boolean isHttpFallback()
    {
        return httpFallback;
    }

    public void setHttpFallback(boolean httpFallback)
    {
        this.httpFallback = httpFallback;
    }

    public void setHttpFallbackPort(Integer httpFallbackPort)
    {
        this.httpFallbackPort = httpFallbackPort;
    }

    public void setHttpsFallbackPort(Integer httpsFallbackPort)
    {
        this.httpsFallbackPort = httpsFallbackPort;
    }

    public void setDirection(String direction)
    {
        this.direction = direction;
    }

    public void setDestinationRoot(String destinationRoot)
    {
        this.destinationRoot = destinationRoot;
    }

    public String getRatePolicy()
    {
        return ratePolicy;
    }

    public void setRatePolicy(String ratePolicy)
    {
        this.ratePolicy = ratePolicy;
    }

    public void setTargetRateKbps(Integer targetRateKbps)
    {
        this.targetRateKbps = targetRateKbps;
    }

    public void setMinRateKbps(Integer minRateKbps)
    {
        this.minRateKbps = minRateKbps;
    }

    public void setCookie(String cookie)
    {
        this.cookie = cookie;
    }

    public String getAuthentication()
    {
        return authentication;
    }

    public void setAuthentication(String authentication)
    {
        this.authentication = authentication;
    }

    /**
     * Same pairing as isHttpFallback: isCreateDir resolves to createDir and so to "create_dir".
     */
    public boolean isCreateDir()
    {
        return createDir;
    }

    public void setCreateDir(boolean createDir)
    {
        this.createDir = createDir;
    }

    /**
     * Returns the live list. Adding to it changes what gets serialized.
     */
    public List<AsperaPaths> getPaths()
    {
        return paths;
    }

    /**
     * Stores the caller's list as is. Later changes the caller makes to that list show up in this
     * specification.
     */
    public void setPaths(List<AsperaPaths> paths)
    {
        this.paths = paths;
    }

    public String getRemoteHost()
    {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost)
    {
        this.remoteHost = remoteHost;
    }

    public String getRemoteUser()
    {
        return remoteUser;
    }

    public void setRemoteUser(String remoteUser)
    {
        this.remoteUser = remoteUser;
    }

    public String getToken()
    {
        return token;
    }

    /**
     * Returns null, not 0, when no port was set, so a caller that unboxes the result into an int
     * gets a NullPointerException unless it checks first.
     */
    public Integer getFaspPort()
    {
        return faspPort;
    }

    public String getDirection()
    {
        return direction;
    }

    public String getSourceRoot()
    {
        return sourceRoot;
    }

    public void setSourceRoot(String sourceRoot)
    {
        this.sourceRoot = sourceRoot;
    }

    public String getDestinationRoot()
    {
        return destinationRoot;
    }

    public String getRatePolicyAllowed()
    {
        return ratePolicyAllowed;
    }

    public void setRatePolicyAllowed(String ratePolicyAllowed)
    {
        this.ratePolicyAllowed = ratePolicyAllowed;
    }

    public Integer getTargetRateKbps()
    {
        return targetRateKbps;
    }

    public Integer getMinRateKbps()
    {
        return minRateKbps;
    }

    public void setMinRateCapKbps(Integer minRateCapKbps)
    {
        this.minRateCapKbps = minRateCapKbps;
    }

    public Integer getMinRateCapKbps()
    {
        return this.minRateCapKbps;
    }

    public Integer getHttpFallbackPort()
    {
        return httpFallbackPort;
    }

    public Integer getHttpsFallbackPort()
    {
        return httpsFallbackPort;
    }

    public boolean isLockRatePolicy()
    {
        return lockRatePolicy;
    }

    public void setLockRatePolicy(boolean lockRatePolicy)
    {
        this.lockRatePolicy = lockRatePolicy;
    }

    public Integer getTargetRateCapKbps()
    {
        return targetRateCapKbps;
    }

    public void setTargetRateCapKbps(Integer targetRateCapKbps)
    {
        this.targetRateCapKbps = targetRateCapKbps;
    }

    public boolean isLockTargetRate()
    {
        return lockTargetRate;
    }

    public void setLockTargetRate(boolean lockTargetRate)
    {
        this.lockTargetRate = lockTargetRate;
    }

    public boolean isLockMinRate()
    {
        return lockMinRate;
    }

    public void setLockMinRate(boolean lockMinRate)
    {
        this.lockMinRate = lockMinRate;
    }

    public String getResume()
    {
        return resume;
    }

    public String getCipher()
    {
        return cipher;
    }

    public void setCipher(String cipher)
    {
        this.cipher = cipher;
    }

    public String getCookie()
    {
        return cookie;
    }

    public Integer getDgramSize()
    {
        return dgramSize;
    }

    public void setDgramSize(Integer dgramSize)
    {
        this.dgramSize = dgramSize;
    }

    /**
     * Passing null takes "resume" back out of the output, because null fields are not written.
     */
    public void setResume(String resume)
    {
        this.resume = resume;
    }

    public AsperaTag getTags()
    {
        return tags;
    }

    /**
     * setTags(null) drops the "tags" key entirely, whereas a tag without a renterio part still
     * writes {}.
     */
    public void setTags(AsperaTag tags)
    {
        this.tags = tags;
    }

    public String getSshfp()
    {
        return sshfp;
    }

    public void setSshfp(String sshfp)
    {
        this.sshfp = sshfp;
    }

    public String getUsageId()
    {
        return usageId;
    }

    public void setUsageId(String usageId)
    {
        this.usageId = usageId;
    }

    public Integer getXferRetry()
    {
        return xferRetry;
    }

    /**
     * Accepts null, which removes "xfer_retry" from the output; setXferRetry(0) instead writes
     * "xfer_retry": 0.
     */
    public void setXferRetry(Integer xferRetry)
    {
        this.xferRetry = xferRetry;
    }
}
