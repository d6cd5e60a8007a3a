/*
 * Carries a firmware UUID that is only read and a request UUID that is only written, with the
 * request UUID kept out of JSON.
 */
package com.zalletro.sensitivusgauge.license.model;

import com.google.gson.annotations.Expose;

import java.util.UUID;

public class FirmwareInfo {

    @Expose(serialize = false, deserialize = false)
    private UUID requestId;

    private UUID firmwareID;

    public UUID getFirmwareID() {
        return firmwareID;
    }

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }
}
