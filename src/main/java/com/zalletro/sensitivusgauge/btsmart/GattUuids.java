/*
 * Collects the GATT UUIDs the package uses to find the sensor's own service and characteristics,
 * alongside standard Bluetooth SIG services and characteristics.
 */
package com.zalletro.sensitivusgauge.btsmart;

import java.util.UUID;

public final class GattUuids {

	/**
	 * The sensor's own service and characteristics share one base and differ only in the first
	 * field.
	 */
	static final UUID SENSOR_SERVICE = UUID.fromString("00000001-990A-11E5-8994-FEFF819CDC9F");
	static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("00000010-990A-11E5-8994-FEFF819CDC9F");
	static final UUID DATA_CHARACTERISTIC = UUID.fromString("00000013-990A-11E5-8994-FEFF819CDC9F");
	static final UUID SENSOR_F_CHARACTERISTIC = UUID.fromString("00000011-990A-11E5-8994-FEFF819CDC9F");
	static final UUID SENSOR_G_CHARACTERISTIC = UUID.fromString("00000012-990A-11E5-8994-FEFF819CDC9F");
	static final UUID REPLY_CHARACTERISTIC = UUID.fromString("00000014-990A-11E5-8994-FEFF819CDC9F");

	/**
	 * This is the standard Client Characteristic Configuration descriptor; writing it on a
	 * characteristic turns that characteristic's notifications or indications on or off.
	 */
	static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * All the standard UUIDs below sit on the Bluetooth base UUID, with the 16-bit assigned number
	 * in the first field.
	 */
	static final UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805F9B34FB");
	static final UUID DEVICE_NAME_CHARACTERISTIC = UUID.fromString("00002A00-0000-1000-8000-00805F9B34FB");

	/**
	 * These are the Cycling Speed and Cadence and Cycling Power services, each followed by its
	 * characteristics.
	 */
	static final UUID CYCLING_SPEED_CADENCE_SERVICE = UUID.fromString("00001816-0000-1000-8000-00805F9B34FB");
	static final UUID CSC_MEASUREMENT = UUID.fromString("00002A5B-0000-1000-8000-00805F9B34FB");
	static final UUID CSC_FEATURE = UUID.fromString("00002A5C-0000-1000-8000-00805F9B34FB");
	static final UUID CYCLING_POWER_SERVICE = UUID.fromString("00001818-0000-1000-8000-00805F9B34FB");
	static final UUID CYCLING_POWER_FEATURE = UUID.fromString("00002A65-0000-1000-8000-00805F9B34FB");
	static final UUID CYCLING_POWER_MEASUREMENT = UUID.fromString("00002A63-0000-1000-8000-00805F9B34FB");
	static final UUID CYCLING_POWER_VECTOR = UUID.fromString("00002A64-0000-1000-8000-00805F9B34FB");
	static final UUID CYCLING_POWER_CONTROL_POINT = UUID.fromString("00002A66-0000-1000-8000-00805F9B34FB");

	/**
	 * The lowercase hex here matches the uppercase forms elsewhere, since UUID.fromString is
	 * case-insensitive and UUID equality compares numeric values.
	 */
	static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805F9B34FB");
	static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805F9B34FB");
}
