/*
 * Record of one subscription linking a user and a power meter, with payment and data-delivery end
 * dates, a status and a category. Several fields, such as the order and timestamp data, have no
 * accessors here. isPaid derives the payment state by comparing PaidUntil with the current clock.
 */
package com.zalletro.sensitivusgauge.license.model;

import java.util.Date;

public class Subscription {

    private final static long firstDayOfYear2200 = 7258114800000l;

    private int SubscriptionId;
    private int UserId;
    private int SubscriptionTypeId;
    private String SubscriptionType;
    private String PowermeterAddress;
    /**
     * Boxed so a subscription can carry no meter id at all; unlike the int ids, it may be null.
     */
    private Integer PowermeterId;
    private Date PaidUntil;
    private Date DataDeliveryUntil;
    private SubscriptionStatus SubscriptionStatus;
    private int OrderNumber;
    private String OrderKey;
    private Date CreatedAt;
    private Date UpdatedAt;
    /**
     * Boxed Byte, so getSubscriptionCategory may return null and callers must not unbox it
     * blindly.
     */
    private Byte SubscriptionCategory;

    public void setSubscriptionId(int subscriptionId) {
        SubscriptionId = subscriptionId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getPowermeterAddress() {
        return PowermeterAddress;
    }

    public Byte getSubscriptionCategory() {
        return SubscriptionCategory;
    }

    public int getSubscriptionId() {
        return SubscriptionId;
    }

    public SubscriptionStatus getSubscriptionStatus() {
        return SubscriptionStatus;
    }

    public int getUserId() {
        return UserId;
    }

    /**
     * True only when PaidUntil lies strictly after now; a null date, or a date equal to now,
     * counts as unpaid.
     */
    public boolean isPaid() {
        return PaidUntil != null && PaidUntil.after(new Date());
    }

    public void setPowermeterAddress(String powermeterAddress) {
        PowermeterAddress = powermeterAddress;
    }

    public Date getPaidUntil() {
        return PaidUntil;
    }

    public Date getDataDeliveryUntil() {
        return DataDeliveryUntil;
    }

    public void setPaidUntil(Date paidUntil) {
        PaidUntil = paidUntil;
    }

    public void setDataDeliveryUntil(Date dataDeliveryUntil) {
        DataDeliveryUntil = dataDeliveryUntil;
    }

    public void setSubscriptionStatus(SubscriptionStatus subscriptionStatus) {
        SubscriptionStatus = subscriptionStatus;
    }

    public void setSubscriptionCategory(Byte subscriptionCategory) {
        SubscriptionCategory = subscriptionCategory;
    }
}
