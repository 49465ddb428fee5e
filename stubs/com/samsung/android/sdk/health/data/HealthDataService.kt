// Sustituto del Samsung Health Data SDK (ningún registro lo sirve): la tienda de datos de Samsung
// Health, con sus puntos en un JSON del directorio de la app y los permisos dados en preferencias.
package com.samsung.android.sdk.health.data

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.error.HealthDataException
import com.samsung.android.sdk.health.data.error.ResolvablePlatformException
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.ReadDataRequest
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONArray

object HealthDataService {
    const val SHEALTH = "com.sec.android.app.shealth"

    /** La tienda; sin la app de Samsung Health instalada no hay conexión posible (3000). */
    @JvmStatic
    fun getStore(context: Context): HealthDataStore {
        try {
            context.packageManager.getPackageInfo(SHEALTH, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            throw ResolvablePlatformException(3000, "Samsung Health no está instalado", true)
        }
        return HealthDataStore(context.applicationContext ?: context)
    }
}

class DataResponse<T> internal constructor(val dataList: List<T>)

class HealthDataStore internal constructor(private val ctx: Context) {

    companion object {
        /** Lo que Samsung Health guarda: [{tipo, inicio (instante ISO), zona (+01:00), valores{}}]. */
        const val FICHERO = "samsung_health.json"
        private const val PREFS = "samsung_health_permisos"
        private const val CLAVE = "dados"
    }

    private val prefs get() = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun clave(p: Permission) = "${p.dataType.name}:${p.accessType}"

    suspend fun getGrantedPermissions(permisos: Set<Permission>): Set<Permission> {
        val dados = prefs.getStringSet(CLAVE, null) ?: emptySet()
        return permisos.filter { clave(it) in dados }.toSet()
    }

    /** La pantalla de consentimiento: aquí el usuario lo concede todo. */
    suspend fun requestPermissions(permisos: Set<Permission>, activity: Activity): Set<Permission> {
        // In this stub every requested permission is granted without any screen and saved in
        // shared preferences, and activity is ignored; the Samsung Health SDK asks the user, who
        // may refuse.
        val dados = (prefs.getStringSet(CLAVE, null) ?: emptySet()) + permisos.map { clave(it) }
        prefs.edit().putStringSet(CLAVE, dados).commit()
        return getGrantedPermissions(permisos)
    }

    suspend fun readData(request: ReadDataRequest<HealthDataPoint>): DataResponse<HealthDataPoint> {
        val tipo = request.dataType
        if (getGrantedPermissions(setOf(Permission.of(tipo, AccessType.READ))).isEmpty()) {
            throw HealthDataException(null, "sin permiso de lectura para ${tipo.name}")
        }
        val f = File(ctx.filesDir, FICHERO)
        val filas = if (f.exists()) JSONArray(f.readText()) else JSONArray()
        val puntos = mutableListOf<HealthDataPoint>()
        for (i in 0 until filas.length()) {
            val fila = filas.getJSONObject(i)
            if (fila.getString("tipo") != tipo.name) continue
            val zona = fila.optString("zona").takeIf { it.isNotEmpty() }?.let { ZoneOffset.of(it) }
            val inicio = Instant.parse(fila.getString("inicio"))
            val local = LocalDateTime.ofInstant(inicio, zona ?: ZoneId.systemDefault())
            val dentro = request.fechas?.let { !local.toLocalDate().isBefore(it.start) && local.toLocalDate().isBefore(it.end) }
                ?: request.horas?.let { !local.isBefore(it.start) && local.isBefore(it.end) }
                ?: true
            if (dentro) puntos.add(HealthDataPoint(inicio, zona, fila.optJSONObject("valores")))
        }
        return DataResponse(puntos)
    }
}
