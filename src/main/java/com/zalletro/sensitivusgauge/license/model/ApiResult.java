/*
 * Read-only holder for an outcome's success flag and message; nothing here assigns either field.
 */
package com.zalletro.sensitivusgauge.license.model;

public class ApiResult {

    private boolean Success;

    private String Message;

    public String getMessage() {
        return Message;
    }

    public boolean isSuccess() {
        return Success;
    }
}
