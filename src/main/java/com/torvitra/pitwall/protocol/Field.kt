/*
 * Names each decoded live value by a fixed index, numbered without gaps from 0 (SPEED_KMH) to 37
 * (HANDLEBAR).
 */
package com.torvitra.pitwall.protocol

/**
 * Indices of the decoded live fields.
 */
object Field {
    const val SPEED_KMH = 0
    const val ODO_DECI_KM = 1
    const val FUEL_PCT = 2
    const val TOP_SPEED_KMH = 3
    const val THROTTLE_PCT = 4
    const val ZERO_TO_60_DECI_S = 5
    const val AVG_KMPL = 6
    const val RPM = 7
    const val SENSOR_FAULTS = 8
    const val BRAKE = 9
    const val SIDE_STAND_DOWN = 10
    const val KILL_SWITCH_OFF = 11
    const val SERVICE_DUE = 12
    const val GEAR = 13
    const val BATTERY_V = 14
    const val CLUSTER_SW = 15
    const val MIL = 16
    const val INDICATOR = 17
    const val ENGINE_TEMP_RAW = 18   // raw value; convert with EngineTemp.celsius
    const val RIDE_MODE = 19
    const val BACKLIGHT_PCT = 20
    const val RANGE_KM = 21
    const val TRIP_DECI_KM = 22
    const val TRIP_HOURS = 23
    const val TRIP_MINUTES = 24
    const val TRIP_KMPL = 25
    const val FUEL_COUNTER = 26
    const val OVERSPEED_LIMIT = 27
    const val OVERSPEED_ON = 28
    const val TPMS_FRONT_PSI = 29
    const val TPMS_FRONT_TEMP_C = 30
    const val TPMS_FRONT_BATT_DECI_V = 31
    const val TPMS_REAR_PSI = 32
    const val TPMS_REAR_TEMP_C = 33
    const val TPMS_REAR_BATT_DECI_V = 34
    const val TPMS_FRONT_PAIRED = 35
    const val TPMS_REAR_PAIRED = 36
    const val HANDLEBAR = 37

    /**
     * Equals the highest index plus one, 37 + 1 = 38, so it matches the number of fields; a new
     * field needs the next free index, 38, and COUNT raised to 39, or that field's index would
     * fall outside the count.
     */
    const val COUNT = 38
}
