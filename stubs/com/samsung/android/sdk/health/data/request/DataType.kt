// Sustituto del Samsung Health Data SDK: los tipos de dato que lee Nido y sus campos.
package com.samsung.android.sdk.health.data.request

import com.samsung.android.sdk.health.data.data.Field
import com.samsung.android.sdk.health.data.data.HealthDataPoint

abstract class DataType internal constructor(val name: String) {

    interface Readable<T, B> {
        val readDataRequestBuilder: B
    }

    /** Un tipo que se pide por franja de horas locales. */
    abstract class PorHoras internal constructor(name: String) : DataType(name),
        Readable<HealthDataPoint, ReadDataRequest.DualTimeBuilder<HealthDataPoint>> {
        override val readDataRequestBuilder get() = ReadDataRequest.DualTimeBuilder<HealthDataPoint>(this)
    }

    class EnergyScoreType internal constructor() : DataType("energy_score"),
        Readable<HealthDataPoint, ReadDataRequest.LocalDateBuilder<HealthDataPoint>> {
        override val readDataRequestBuilder get() = ReadDataRequest.LocalDateBuilder<HealthDataPoint>(this)
        companion object { val ENERGY_SCORE = Field.decimal("energy_score") }
    }

    class SleepType internal constructor() : PorHoras("sleep") {
        companion object {
            val SLEEP_SCORE = Field.entero("sleep_score")
            val DURATION = Field.duracion("duration")
        }
    }

    class HeartRateType internal constructor() : PorHoras("heart_rate") {
        companion object {
            val HEART_RATE = Field.decimal("heart_rate")
            val MIN_HEART_RATE = Field.decimal("min_heart_rate")
        }
    }

    class BloodOxygenType internal constructor() : PorHoras("blood_oxygen") {
        companion object { val OXYGEN_SATURATION = Field.decimal("oxygen_saturation") }
    }

    class BodyCompositionType internal constructor() : PorHoras("body_composition") {
        companion object {
            val WEIGHT = Field.decimal("weight")
            val BODY_FAT = Field.decimal("body_fat")
            val SKELETAL_MUSCLE_MASS = Field.decimal("skeletal_muscle_mass")
        }
    }

    class SkinTemperatureType internal constructor() : PorHoras("skin_temperature") {
        companion object { val SKIN_TEMPERATURE = Field.decimal("skin_temperature") }
    }
}

/**
 * This stub defines only six data types, and readData matches them by name; the Samsung Health
 * Data SDK offers many more, such as steps and exercise.
 */
object DataTypes {
    @JvmField val ENERGY_SCORE = DataType.EnergyScoreType()
    @JvmField val SLEEP = DataType.SleepType()
    @JvmField val HEART_RATE = DataType.HeartRateType()
    @JvmField val BLOOD_OXYGEN = DataType.BloodOxygenType()
    @JvmField val BODY_COMPOSITION = DataType.BodyCompositionType()
    @JvmField val SKIN_TEMPERATURE = DataType.SkinTemperatureType()
}
