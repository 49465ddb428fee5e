package com.solmevel.nido

import android.content.Intent
import android.os.Bundle
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager
import com.getcapacitor.BridgeActivity

// La actividad de la app: el puente de Capacitor con los plugins propios de Nido.
// LocalNotifications lo carga el puente desde assets/capacitor.plugins.json.
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugins(listOf(
            AvisosPlugin::class.java, PagosPlugin::class.java, PresenciaPlugin::class.java,
            SamsungHealthPlugin::class.java, VozPlugin::class.java,
        ))
        super.onCreate(savedInstanceState)
    }

    // LocalNotifications manda a la actividad las acciones de un aviso (también la que abre la
    // app, que el puente pasa por aquí). Las "f:" pasan antes por AccionAvisoReceiver, que
    // necesita el aviso aún vivo: el plugin lo retira después.
    override fun onNewIntent(intent: Intent) {
        if (intent.getStringExtra(LocalNotificationManager.ACTION_INTENT_KEY)?.startsWith(AccionAvisoReceiver.PREFIJO) == true) {
            AccionAvisoReceiver().onReceive(this, intent)
        }
        super.onNewIntent(intent)
    }
}
