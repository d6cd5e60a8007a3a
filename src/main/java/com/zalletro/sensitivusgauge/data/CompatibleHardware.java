/*
 * Gson mapping of one entry in a release's CompatibleHardware list: a hardware type number with
 * minimum and maximum hardware versions.
 */
package com.zalletro.sensitivusgauge.data;

public class CompatibleHardware {
    @com.google.gson.annotations.SerializedName("HardwareType")
    public int hardwareType;

    @com.google.gson.annotations.SerializedName("MinHardwareVersion")
    public int minHardwareVersion;

    @com.google.gson.annotations.SerializedName("MaxHardwareVersion")
    public int maxHardwareVersion;
}
