package com.zalletro.sensitivusgauge.data;

/**
 * Hardware type and the version bounds a release lists for it.
 */
public class CompatibleHardware {
    @b.b.b.a.c_2("HardwareType")
    public int hardwareType;

    @b.b.b.a.c_2("MinHardwareVersion")
    public int minHardwareVersion;

    @b.b.b.a.c_2("MaxHardwareVersion")
    public int maxHardwareVersion;
}
