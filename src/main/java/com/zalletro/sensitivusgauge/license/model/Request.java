/*
 * Describes a typed request with an optional comment and a payload string, identified by a UUID,
 * plus a status that @Expose keeps out of Gson JSON when annotations are honored. isComplete
 * reports whether the fields needed to identify and carry the request are present.
 */
package com.zalletro.sensitivusgauge.license.model;

import com.google.gson.annotations.Expose;

import java.util.UUID;

public class Request {
    private String requestType;
    private String comment;
    private String request;

    private UUID requestId;

    @Expose(serialize = false, deserialize = false)
    private int status;

    public String getComment() {
        return comment;
    }

    public String getRequest() {
        return request;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getRequestType() {
        return requestType;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Comment and status are not checked, so a request with no comment still counts as complete.
     */
    public boolean isComplete() {
        return requestType != null && request != null && requestId != null;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
