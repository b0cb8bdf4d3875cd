/*
 * Carries an auto-complete flag, a target document id and a type.
 * AsperaCreateTransferRequestReader fills it from JSON, and unknown properties are ignored when
 * Jackson binds it.
 */
package com.renterio.aspera.connector.api.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AsperaCreateTransferRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    protected boolean autoComplete;

    protected String targetDocId;

    protected String type;

    /**
     * Auto-completion is off unless set, and targetDocId and type stay null until their setters
     * are called.
     */
    public AsperaCreateTransferRequest() {
        this(false);
    }

    public AsperaCreateTransferRequest(boolean autoComplete) {
        this.autoComplete = autoComplete;
    }

    public boolean hasAutoCompletion() {
        return autoComplete;
    }

    public void setAutoCompletion(boolean autoComplete) {
        this.autoComplete = autoComplete;
    }

    public String getTargetDocId() {
        return targetDocId;
    }

    public void setTargetDocId(String targetDocId) {
        this.targetDocId = targetDocId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Includes all three fields, in the order autoComplete, type, targetDocId.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this).append("autoComplete", autoComplete).append(
                "type",
                type).append("targetDocId", targetDocId).toString();
    }
}
