/*
 * Reply matched to a request through requestId, carrying a data string and the responder's serial
 * number, hardware version and firmware version strings. It has only setters, so it is filled
 * field by field and nothing here reads it back.
 */
package com.zalletro.sensitivusgauge.license.model;

import java.util.UUID;

public class Response {

    private UUID requestId;

    private String responseData;

    private String responseSerialNumber;

    private String responseHardwareVersion;

    private String responseFirmwareVersion;

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    public void setResponseFirmwareVersion(String responseFirmwareVersion) {
        this.responseFirmwareVersion = responseFirmwareVersion;
    }

    public void setResponseHardwareVersion(String responseHardwareVersion) {
        this.responseHardwareVersion = responseHardwareVersion;
    }

    public void setResponseSerialNumber(String responseSerialNumber) {
        this.responseSerialNumber = responseSerialNumber;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }
}
