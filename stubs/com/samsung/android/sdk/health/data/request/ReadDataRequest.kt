// Sustituto del Samsung Health Data SDK: la petición de lectura con su filtro de fechas o de horas.
package com.samsung.android.sdk.health.data.request

import java.time.LocalDate
import java.time.LocalDateTime

/** Días locales, del primero incluido al último excluido. */
class LocalDateFilter private constructor(val start: LocalDate, val end: LocalDate) {
    companion object {
        @JvmStatic fun of(start: LocalDate, end: LocalDate) = LocalDateFilter(start, end)
    }
}

/** Horas locales, del inicio incluido al final excluido. */
class LocalTimeFilter private constructor(val start: LocalDateTime, val end: LocalDateTime) {
    companion object {
        @JvmStatic fun of(start: LocalDateTime, end: LocalDateTime) = LocalTimeFilter(start, end)
    }
}

class ReadDataRequest<T> internal constructor(
    val dataType: DataType,
    val fechas: LocalDateFilter?,
    val horas: LocalTimeFilter?,
) {
    class LocalDateBuilder<T> internal constructor(private val tipo: DataType) {
        private var filtro: LocalDateFilter? = null
        fun setLocalDateFilter(filtro: LocalDateFilter) = apply { this.filtro = filtro }
        fun build() = ReadDataRequest<T>(tipo, filtro, null)
    }

    open class DualTimeBuilder<T> internal constructor(private val tipo: DataType) {
        private var filtro: LocalTimeFilter? = null
        fun setLocalTimeFilter(filtro: LocalTimeFilter) = apply { this.filtro = filtro }
        fun build() = ReadDataRequest<T>(tipo, null, filtro)
    }
}
