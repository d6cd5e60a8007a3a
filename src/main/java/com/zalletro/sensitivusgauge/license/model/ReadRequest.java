/*
 * Describes a read of length units starting at baseAddress on the device at address, tagged with a
 * request UUID; the address and range fields have getters only.
 */
package com.zalletro.sensitivusgauge.license.model;

import com.google.gson.annotations.Expose;

import java.util.UUID;

public class ReadRequest {

    private int baseAddress;
    private int length;
    private String address;
    private UUID requestId;

    @Expose(serialize = false, deserialize = false)
    private int status;

    public String getAddress() {
        return address;
    }

    public int getBaseAddress() {
        return baseAddress;
    }

    public int getLength() {
        return length;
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
