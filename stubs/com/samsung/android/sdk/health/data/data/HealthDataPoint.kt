// Sustituto del Samsung Health Data SDK: un punto de datos y los campos que se leen de él.
package com.samsung.android.sdk.health.data.data

import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import org.json.JSONObject

/** Un campo de un tipo; sabe leer su valor del JSON de la tienda con su tipo de verdad. */
class Field<T> internal constructor(val name: String, private val lee: (JSONObject, String) -> T) {
    internal fun de(valores: JSONObject?): T? = valores?.takeIf { it.has(name) }?.let { lee(it, name) }

    internal companion object {
        fun decimal(name: String) = Field(name) { j, k -> j.getDouble(k).toFloat() }
        fun entero(name: String) = Field(name) { j, k -> j.getInt(k) }
        fun duracion(name: String) = Field(name) { j, k -> Duration.parse(j.getString(k)) }
    }
}

class HealthDataPoint internal constructor(
    val startTime: Instant,
    val zoneOffset: ZoneOffset?,
    private val valores: JSONObject?,
) {
    fun <T> getValue(field: Field<T>): T? = field.de(valores)
}
