package com.solmevel.nido

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Relanza PresenciaService en cada arranque del sistema si la presencia
 * estaba activa y hay redes guardadas.
 */
class ArranqueReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Any other broadcast is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = ctx.getSharedPreferences("nido_presencia", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("activo", false)) return
        if (PresenciaPlugin.redesDe(ctx).isEmpty()) return
        // A failure to start the service is swallowed so the receiver does not crash.
        runCatching {
            ContextCompat.startForegroundService(ctx, Intent(ctx, PresenciaService::class.java))
        }
    }
}
