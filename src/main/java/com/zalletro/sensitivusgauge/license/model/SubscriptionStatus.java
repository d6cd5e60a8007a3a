package com.zalletro.sensitivusgauge.license.model;

/**
 * Possible values: Unknown, Pending, OnHold, Active, PendingCancel, Cancelled, Expired
 */
public enum SubscriptionStatus {
    /**
     * Declaration order sets each ordinal; appending keeps existing ordinals unchanged.
     */
    Unknown,
    Pending,
    OnHold,
    Active,
    PendingCancel,
    Cancelled,
    Expired,
    ;
}
