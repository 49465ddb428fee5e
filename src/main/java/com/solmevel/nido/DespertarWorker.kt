package com.solmevel.nido

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import com.samsung.android.sdk.health.data.request.LocalDateFilter
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar

/**
 * El vigilante del despertar en segundo plano. Avisa como mucho una vez al día
 * si se cumplen todas estas condiciones:
 *
 * 1. El aviso está activado ("despertar" = true).
 * 2. Es una hora en la que "recién despertado" es plausible (04–12).
 * 3. Hoy no queda una alarma del reloj por sonar.
 * 4. Hay puntuación de energía para hoy.
 *
 * La bandera "despertar_avisado" guarda la fecha ya avisada, para no repetir hoy.
 */
class DespertarWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        return try {
            val prefs = applicationContext.getSharedPreferences("nido_presencia", Context.MODE_PRIVATE)
            // Nothing runs unless "despertar" has been set to true.
            if (!prefs.getBoolean("despertar", false)) return Result.success()
            val hoy = LocalDate.now().toString()
            // hoy is an ISO date string in the same form written at the end, so a match means
            // today was already notified.
            if (prefs.getString(CLAVE_AVISADO, "") == hoy) return Result.success()
            // Runs only from 04:00 through 11:59. At 12:00 this check already fails.
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) !in DESDE until HASTA) {
                return Result.success()
            }
            // An alarm still due today means the user may not be up yet, so nothing is sent.
            if (alarmaPendienteHoy()) return Result.success()

            val store = HealthDataService.getStore(applicationContext)
            // Asks for today through tomorrow. Each point is then checked again against today in
            // its own offset.
            val request = DataTypes.ENERGY_SCORE.readDataRequestBuilder
                .setLocalDateFilter(LocalDateFilter.of(LocalDate.now(), LocalDate.now().plusDays(1)))
                .build()
            val response = store.readData(request)
            var valor: Int? = null
            for (punto in response.dataList) {
                // Falls back to the device zone when the point carries no offset.
                val dia = punto.startTime.atZone(punto.zoneOffset ?: ZoneId.systemDefault())
                    .toLocalDate().toString()
                if (dia == hoy) {
                    val v = try { punto.getValue(DataType.EnergyScoreType.ENERGY_SCORE) } catch (_: Throwable) { null }
                    // If several points fall on today, the last one read wins.
                    if (v != null) valor = v.toInt()
                }
            }
            if (valor == null) return Result.success()
            avisa(valor)
            // The date is stored only after the notification is posted, so a failure before that
            // leaves today open for another attempt.
            prefs.edit().putString(CLAVE_AVISADO, hoy).apply()
            Result.success()
        } catch (e: Throwable) {
            // Un fallo se registra sin más; el trabajo se da por terminado.
            Log.w("Nido", "el vigilante del despertar no ha podido", e)
            // Reports success even on failure, so WorkManager does not retry with backoff.
            Result.success()
        }
    }

    /** ¿Queda hoy una alarma del reloj por sonar? */
    private fun alarmaPendienteHoy(): Boolean {
        return try {
            val am = applicationContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: return false
            val info = am.nextAlarmClock ?: return false
            val cuando = info.triggerTime
            // An alarm whose time has already passed does not count.
            if (cuando <= System.currentTimeMillis()) return false
            val c1 = Calendar.getInstance().apply { timeInMillis = cuando }
            val c2 = Calendar.getInstance()
            // Day of year repeats across years, so the year is compared too.
            c1[Calendar.DAY_OF_YEAR] == c2[Calendar.DAY_OF_YEAR] &&
                c1[Calendar.YEAR] == c2[Calendar.YEAR]
        } catch (_: Throwable) { false }
    }

    /**
     * Lower bounds are inclusive: 85 gives "Excelente", 84 gives "Buena", and 59 gives "Necesita
     * atención".
     */
    private fun banda(v: Int) = when {
        v >= 85 -> "Excelente"
        v >= 75 -> "Buena"
        v >= 60 -> "Regular"
        else -> "Necesita atención"
    }

    private fun avisa(valor: Int) {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        // Creating an existing channel again keeps any settings the user changed.
        nm.createNotificationChannel(
            NotificationChannel(CANAL, "Al despertarte", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val abrir = applicationContext.packageManager
            .getLaunchIntentForPackage(applicationContext.packageName)
        // Without a launch intent, the notification is shown with no tap action.
        val pi = abrir?.let {
            PendingIntent.getActivity(
                applicationContext, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        val n = Notification.Builder(applicationContext, CANAL)
            .setContentTitle("Buenos días")
            .setContentText("Energía $valor · ${banda(valor)}")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // With a fixed id, a later notification replaces the earlier one instead of stacking.
        nm.notify(ID_AVISO, n)
    }

    companion object {
        const val TRABAJO = "nido_despertar"
        private const val CANAL = "nido_despertar"
        private const val ID_AVISO = 4100
        private const val CLAVE_AVISADO = "despertar_avisado"
        // Franja horaria en la que se mira el despertar: desde las 4 hasta antes de las 12.
        private const val DESDE = 4
        private const val HASTA = 12
    }
}
