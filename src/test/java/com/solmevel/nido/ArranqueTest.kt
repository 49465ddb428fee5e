/*
 * Boots MainActivity through Puente and checks that the bridge has all six plugins: the five
 * registered in onCreate and LocalNotifications. It also checks that a fresh Avisos.estado
 * succeeds with zero pendientes.
 */
package com.solmevel.nido

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {

    @Test
    fun arrancaConLosSeisPluginsYRespondeALaWeb() {
        val p = Puente()
        for (id in listOf("Avisos", "Pagos", "Presencia", "SamsungHealth", "Voz", "LocalNotifications")) {
            assertNotNull(id, p.actividad.bridge.getPlugin(id))
        }
        val r = p.llamar("Avisos", "estado")
        assertTrue(r.toString(), r.getBoolean("success"))
        assertEquals(0, r.getJSONObject("data").getInt("pendientes"))
    }
}
