/*
 * Bridges a Capacitor web layer to the Samsung Health Data SDK. It reports whether the health
 * store can be opened, checks or requests read permissions, turns a periodic 15-minute background
 * worker on or off, and reads recent values for a fixed list of data fields. Each field in that
 * list carries its own request builder, so one loop reads the fields one after another and groups
 * each field's values by local calendar day. Every plugin method resolves the call, even on
 * failure: errors come back as "ok": false with a reason string, or as per-field entries in
 * "fallos".
 */
package com.solmevel.nido

import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.data.Field
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import com.samsung.android.sdk.health.data.request.LocalDateFilter
import com.samsung.android.sdk.health.data.request.LocalTimeFilter
import com.samsung.android.sdk.health.data.request.ReadDataRequest
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Puente a Samsung Health Data SDK.
 *
 * No decide nada: solo jala los datos crudos.
 */
@CapacitorPlugin(name = "SamsungHealth")
class SamsungHealthPlugin : Plugin() {

    // Jala los datos en un hilo aparte al de la UI. CoroutineExceptionHandler
    // cacha errores imprevistos del SDK: la app se entera por logcat pero no
    // se cae.
    private val alcance = CoroutineScope(
        Dispatchers.IO + SupervisorJob() +
            CoroutineExceptionHandler { _, e ->
                Log.w("Nido", "Samsung Health se ha ido por su cuenta", e)
            }
    )

    /**
     * The store is opened on first use. If opening it throws, the lazy value stays uninitialized
     * and the next access tries again, so a later call to disponible can still succeed.
     */
    private val tienda by lazy { HealthDataService.getStore(context.applicationContext) }

    // Cada tipo de dato sabe su nombre corto, su campo y cómo pedirse.
    private class Trozo(
        val clave: String,
        val tipo: DataType,
        val campo: Field<*>,
        val peticion: (Long) -> ReadDataRequest<HealthDataPoint>
    )

    // Petición de los últimos `dias` días, filtrada por hora local.
    private fun <B : ReadDataRequest.DualTimeBuilder<HealthDataPoint>>
        /**
         * The window runs from exactly `dias` days before the current local clock time up to that
         * time. With dias = 14 at 09:30, it starts at 09:30 fourteen days earlier.
         */
        porTiempo(tipo: DataType.Readable<HealthDataPoint, B>, dias: Long): ReadDataRequest<HealthDataPoint> {
        /**
         * Read once, so both ends of the filter come from the same instant.
         */
        val ahora = LocalDateTime.now()
        return tipo.readDataRequestBuilder.setLocalTimeFilter(
            LocalTimeFilter.of(ahora.minusDays(dias), ahora)
        ).build()
    }

    /**
     * Several entries share one DataType but name different fields. Each entry sends its own
     * request, so sleep is read twice, heart rate twice and body composition three times. The
     * `clave` values become the keys of the JSON results.
     */
    private val TIPOS by lazy { listOf(
        Trozo("energia", DataTypes.ENERGY_SCORE, DataType.EnergyScoreType.ENERGY_SCORE) { dias ->
            val hastaDia = LocalDate.now()
            // Energy score is filtered by whole dates, not clock times. With dias = 14 it covers
            // fourteen days before today through tomorrow, so today is inside the range whatever
            // time it is.
            DataTypes.ENERGY_SCORE.readDataRequestBuilder.setLocalDateFilter(
                LocalDateFilter.of(hastaDia.minusDays(dias), hastaDia.plusDays(1))
            ).build()
        },
        // Sueño.
        Trozo("suenoScore", DataTypes.SLEEP, DataType.SleepType.SLEEP_SCORE) { dias -> porTiempo(DataTypes.SLEEP, dias) },
        Trozo("suenoMin", DataTypes.SLEEP, DataType.SleepType.DURATION) { dias -> porTiempo(DataTypes.SLEEP, dias) },
        // Pulso.
        Trozo("pulso", DataTypes.HEART_RATE, DataType.HeartRateType.HEART_RATE) { dias -> porTiempo(DataTypes.HEART_RATE, dias) },
        Trozo("pulsoMin", DataTypes.HEART_RATE, DataType.HeartRateType.MIN_HEART_RATE) { dias -> porTiempo(DataTypes.HEART_RATE, dias) },
        // Oxígeno.
        Trozo("spo2", DataTypes.BLOOD_OXYGEN, DataType.BloodOxygenType.OXYGEN_SATURATION) { dias -> porTiempo(DataTypes.BLOOD_OXYGEN, dias) },
        // Báscula.
        Trozo("peso", DataTypes.BODY_COMPOSITION, DataType.BodyCompositionType.WEIGHT) { dias -> porTiempo(DataTypes.BODY_COMPOSITION, dias) },
        Trozo("grasa", DataTypes.BODY_COMPOSITION, DataType.BodyCompositionType.BODY_FAT) { dias -> porTiempo(DataTypes.BODY_COMPOSITION, dias) },
        Trozo("musculo", DataTypes.BODY_COMPOSITION, DataType.BodyCompositionType.SKELETAL_MUSCLE_MASS) { dias -> porTiempo(DataTypes.BODY_COMPOSITION, dias) },
        // Temperatura de la piel.
        Trozo("piel", DataTypes.SKIN_TEMPERATURE, DataType.SkinTemperatureType.SKIN_TEMPERATURE) { dias -> porTiempo(DataTypes.SKIN_TEMPERATURE, dias) },
    ) }

    // Describe el error y su causa (clase y mensaje).
    private fun motivo(e: Throwable): String {
        // Only the direct cause is included, not deeper causes. A missing message becomes empty:
        // an IllegalStateException with no message and no cause gives "IllegalStateException:".
        val causa = e.cause
        return e.javaClass.simpleName + ":" + (e.message ?: "") +
            (if (causa != null) " <- " + causa.javaClass.simpleName + ":" + (causa.message ?: "") else "")
    }

    // Permiso de lectura por cada tipo de dato.
    private val permisos by lazy { TIPOS.map { Permission.of(it.tipo, AccessType.READ) }.toSet() }

    /**
     * Runs on the caller's thread and only touches the lazy store. Any exception while opening it
     * counts as unavailable.
     */
    @PluginMethod
    fun disponible(call: PluginCall) {
        val ok = try {
            tienda
            true
        } catch (e: Throwable) {
            false
        }
        call.resolve(JSObject().apply {
            put("ok", ok)
            put("motivo", if (ok) "ok" else "sin-samsung-health")
        })
    }

    /**
     * ok is true only when every permission in the requested set is among the granted ones. One
     * missing type makes the whole answer false.
     */
    @PluginMethod
    fun permisosDados(call: PluginCall) {
        alcance.launch {
            try {
                // Runs in `alcance` on the IO dispatcher, so the SDK query stays off the UI
                // thread.
                val dados = tienda.getGrantedPermissions(permisos)
                call.resolve(JSObject().apply { put("ok", dados.containsAll(permisos)) })
            } catch (e: Throwable) {
                call.resolve(JSObject().apply { put("ok", false); put("motivo", motivo(e)) })
            }
        }
    }

    /**
     * After the dialog, the granted set is read again, so the answer shows what the user actually
     * allowed and not just that the dialog closed.
     */
    @PluginMethod
    fun pedirPermisos(call: PluginCall) {
        alcance.launch {
            try {
                // El diálogo necesita la Activity (hilo de UI).
                withContext(Dispatchers.Main) { tienda.requestPermissions(permisos, activity) }
                val dados = tienda.getGrantedPermissions(permisos)
                call.resolve(JSObject().apply { put("ok", dados.containsAll(permisos)) })
            } catch (e: Throwable) {
                call.resolve(JSObject().apply { put("ok", false); put("motivo", motivo(e)) })
            }
        }
    }

    // Prende o apaga el worker periódico (cada 15 min) que vigila el despertar.
    @PluginMethod
    fun vigilarDespertar(call: PluginCall) {
        // A missing or null "on" is treated as false, which cancels the worker.
        val on = call.getBoolean("on") ?: false
        // The preference flag is written before the work is scheduled or cancelled, so it holds
        // the requested state even if the WorkManager step then throws.
        try {
            context.getSharedPreferences("nido_presencia", Context.MODE_PRIVATE)
                .edit().putBoolean("despertar", on).apply()
            val mgr = WorkManager.getInstance(context)
            if (on) {
                // KEEP leaves an already scheduled worker and its timing untouched, so calling
                // this with on = true again does not restart the period. Fifteen minutes is the
                // shortest interval WorkManager allows for periodic work.
                mgr.enqueueUniquePeriodicWork(
                    DespertarWorker.TRABAJO,
                    ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequest.Builder(
                        DespertarWorker::class.java, 15, TimeUnit.MINUTES
                    ).build()
                )
            } else {
                mgr.cancelUniqueWork(DespertarWorker.TRABAJO)
            }
            call.resolve(JSObject().apply { put("ok", true) })
        } catch (e: Throwable) {
            call.resolve(JSObject().apply { put("ok", false); put("motivo", motivo(e)) })
        }
    }

    @PluginMethod
    fun leerTodo(call: PluginCall) {
        // Defaults to 14 days. Each request builder gets the same value.
        val dias = (call.getInt("dias") ?: 14).toLong()
        alcance.launch {
        val datos = JSObject()
        val cuentas = JSObject()
        val fallos = JSObject()

        // A failure in one entry is caught inside the loop, so the remaining entries are still
        // read. A failed entry has no key in "datos".
        for (t in TIPOS) {
            try {
                val r = tienda.readData(t.peticion(dias))
                // Counts every point returned, including points skipped below for lacking the
                // field. A count can therefore be higher than the number of days in "datos".
                cuentas.put(t.clave, r.dataList.size)
                val porDia = JSObject()
                for (p in r.dataList) {
                    // The day comes from the point's own zone offset, or the device's zone when it
                    // has none. A point that starts at 23:30 UTC-6 is filed under that local date,
                    // not the next UTC day.
                    val dia = p.startTime.atZone(p.zoneOffset ?: ZoneId.systemDefault())
                        .toLocalDate().toString()
                    // Both a thrown exception and a null value skip the point.
                    val v = try { p.getValue(t.campo) } catch (e: Throwable) { null }
                        ?: continue // punto sin este campo: que no tumbe los demás
                    // Points are keyed by day, so a later point on the same day replaces an
                    // earlier one. Three heart-rate points on one date leave only the last in the
                    // list.
                    mete(porDia, dia, v)
                }
                datos.put(t.clave, porDia)
            } catch (e: Throwable) {
                // Tipo que falla: se reporta en fallos sin cortar el resto.
                fallos.put(t.clave, motivo(e))
            }
        }
        // ok is true even if every entry failed. The caller has to check "fallos" to find out.
        call.resolve(JSObject().apply { put("ok", true); put("datos", datos); put("cuentas", cuentas); put("fallos", fallos) })
        }
    }

    // Deja el valor en el tipo más amable posible para JSON.
    private fun mete(d: JSObject, dia: String, v: Any) {
        // Each numeric type is put as it is, and any other Number becomes a Double. A Duration
        // becomes whole minutes with the remainder dropped: 7 h 30 min 45 s gives 450. Anything
        // else is stored as its toString().
        when (v) {
            is Int -> d.put(dia, v)
            is Long -> d.put(dia, v)
            is Float -> d.put(dia, v)
            is Double -> d.put(dia, v)
            is Number -> d.put(dia, v.toDouble())   // otros números
            is Duration -> d.put(dia, v.toMinutes())
            else -> d.put(dia, v.toString())
        }
    }
}
