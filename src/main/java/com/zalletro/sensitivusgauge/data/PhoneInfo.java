/*
 * Snapshot of the handset's build identifiers and OS version, filled once from android.os.Build by
 * fromDevice. phoneModel and model both hold Build.MODEL.
 */
package com.zalletro.sensitivusgauge.data;

import android.os.Build;

public class PhoneInfo {
    public String phoneModel;
    public String manufacturer;
    public String brand;
    public String model;
    public byte[] baseOs;
    public String incremental;
    public String release;
    public String securityPatch;
    public int sdk;

    public static PhoneInfo fromDevice() {
        final PhoneInfo r = new PhoneInfo();
        r.phoneModel = android.os.Build.MODEL;
        r.manufacturer = android.os.Build.MANUFACTURER;
        r.brand = android.os.Build.BRAND;
        r.model = android.os.Build.MODEL;
        // BASE_OS and SECURITY_PATCH exist only from API 23, so older devices get fixed
        // placeholder text. baseOs is stored as bytes in the platform's default charset.
        r.baseOs = (Build.VERSION.SDK_INT >= 23 ? Build.VERSION.BASE_OS : "base_os_unknown").getBytes();
        r.incremental = Build.VERSION.INCREMENTAL;
        r.release = Build.VERSION.RELEASE;
        r.securityPatch = Build.VERSION.SDK_INT >= 23 ? Build.VERSION.SECURITY_PATCH : "security_path_unknown";
        r.sdk = Build.VERSION.SDK_INT;

        return r;
    }
}
