package com.solmevel.nido

import android.os.Bundle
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
}
