/*
 * Robolectric tests of the Api a module receives once MainActivity opens it: per-module storage
 * and folders, real HTTP, notifications, sound, volume, vibration and overlay windows. Each test
 * runs inside comAgenda, which publishes the agenda module and launches the activity the way a
 * notification tap does. It then hands over the Api that the test module captured. Shadows replace
 * the system services, and some tests first change a shadow so the allowed branch runs.
 */
package coringa.casca

import android.app.NotificationManager
import android.content.Context
import android.os.Vibrator
import android.view.WindowManager
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import coringa.contrato.Api
import coringa.contrato.CanalAudio
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource

/** O que a casca faz por um módulo aberto, pela Api que a MainActivity lhe entrega. */
@RunWith(AndroidJUnit4::class)
class ApiFundoTest {
    /**
     * Empty rule: ActivityScenario launches the activity and the rule is only used to wait for
     * nodes.
     */
    @get:Rule val tela = createEmptyComposeRule()

    @Test
    fun dadosPastasERegistroSaoDeCadaModulo() = tela.comAgenda { api ->
        val outro = FundoImpl("relogio")
        api.guardar("nome", "Ana")
        outro.guardar("nome", "Bia")
        assertEquals("Ana", api.ler("nome"))
        assertEquals("Bia", FundoImpl("relogio").ler("nome"))
        // Saving null removes the key, so ler then returns null.
        api.guardar("nome", null)
        assertNull(api.ler("nome"))
        assertEquals(File(app.filesDir, "dados/agenda"), api.pastaDados)
        assertTrue(api.pastaDados.isDirectory && api.pastaDados != outro.pastaDados)
        api.log("olá do módulo")
        assertTrue(registro().contains("[agenda] olá do módulo"))
        assertEquals(9, api.versaoCasca)
        // Robolectric grants no runtime permission unless a test asks for one.
        assertFalse(api.temPermissao("android.permission.CAMERA"))
    }

    @Test
    fun httpFazOPedidoDeVerdadeEDevolveOCorpoDoErro() = tela.comAgenda { api ->
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/eco") { t ->
                val corpo = "${t.requestMethod} ${t.requestHeaders.getFirst("X-Teste")} ${t.requestBody.readBytes().decodeToString()}".toByteArray()
                // The "falta" query answers 404, which shows that http returns the error code and
                // body instead of throwing.
                t.sendResponseHeaders(if (t.requestURI.query == "falta") 404 else 200, corpo.size.toLong())
                t.responseBody.use { it.write(corpo) }
            }
            start()
        }
        try {
            val base = "http://127.0.0.1:${servidor.address.port}/eco"
            runBlocking {
                val post = api.http(base, "POST", "oi".toByteArray(), mapOf("X-Teste" to "sim"))
                assertTrue(post.ok)
                assertEquals("POST sim oi", post.texto())
                val erro = api.http("$base?falta")
                assertEquals(404, erro.codigo)
                // GET with no header and no body echoes "null" for the header and nothing for the
                // body.
                assertEquals("GET null ", erro.texto())
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            servidor.stop(0)
        }
    }

    /** O aparelho que deu a permissão de tela cheia (o Robolectric sempre a nega). */
    @Implements(NotificationManager::class)
    class TelaCheiaPermitida : ShadowNotificationManager() {
        /**
         * Returning true lets notificar reach its full-screen branch.
         */
        @Implementation fun canUseFullScreenIntent() = true
    }

    @Test
    @Config(shadows = [TelaCheiaPermitida::class])
    fun notificacaoDoModuloUsaSeuCanalEAbreOModulo() = tela.comAgenda { api ->
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(api.podeNotificar())
        api.criarCanal("lembrete", "Lembretes")
        api.notificar(5, "lembrete", "Reunião", "Às 10h", furarTelaBloqueio = true)
        // Notifications are tagged with the module id, so agenda's id 5 and relogio's id 5 do not
        // clash.
        val n = nm.getNotification("agenda", 5)
        // Channel ids carry the module id: agenda with channel lembrete gives m_agenda_lembrete.
        assertEquals("m_agenda_lembrete", n.channelId)
        val abrir = shadowOf(n.contentIntent).savedIntent
        assertEquals("coringa.ABRIR" to "agenda", abrir.action to abrir.getStringExtra("modulo"))
        assertTrue(abrir.getBooleanExtra("furar", false))
        assertTrue(api.podeFurarTelaBloqueio())
        assertNotNull(n.fullScreenIntent)
        // Outro módulo com o mesmo id não toma a intenção desta notificação.
        FundoImpl("relogio").notificar(5, "lembrete", "Alarme", "Às 7h")
        // relogio's notification 5 leaves agenda's content intent untouched.
        assertEquals("agenda", shadowOf(n.contentIntent).savedIntent.getStringExtra("modulo"))
        api.cancelarNotificacao(5)
        assertNull(nm.getNotification("agenda", 5))
    }

    @Test
    fun somVolumeEVibracao() = tela.comAgenda { api ->
        val som = File(api.pastaDados, "som.wav").apply { writeBytes(ByteArray(64)) }
        // Gives ShadowMediaPlayer a duration of 1000 ms and no preparation delay for this path so
        // the file can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(som.path), ShadowMediaPlayer.MediaInfo(1000, 0))
        val id = api.tocar("arquivo:som.wav", CanalAudio.MUSICA, repetir = true)
        assertTrue(id > 0)
        ShadowLooper.idleMainLooper()
        api.pararSom(id)
        // Without the "arquivo:" prefix the sound is not found and tocar returns -1.
        assertEquals(-1, api.tocar("som.wav"))
        api.definirVolume(CanalAudio.MUSICA, 100)
        assertEquals(100, api.volume(CanalAudio.MUSICA))
        // Lowering by 100 from 100 ends at 0.
        api.diminuirVolume(CanalAudio.MUSICA, 100)
        assertEquals(0, api.volume(CanalAudio.MUSICA))
        // Pattern: wait 0 ms, vibrate 200, pause 100, vibrate 200, repeating.
        api.vibrar(longArrayOf(0, 200, 100, 200), repetir = true)
        val vibrador = shadowOf(app.getSystemService(Vibrator::class.java))
        assertTrue(vibrador.isVibrating)
        api.pararVibracao()
        assertFalse(vibrador.isVibrating)
    }

    @Test
    fun sobreposicaoAdicionaERemoveAJanela() = tela.comAgenda { api ->
        val janelas = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        val antes = janelas.views.size
        // Refused until overlay permission is granted.
        assertFalse(api.mostrarSobreposicao("bolha") { Text("Bolha") })
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(api.podeSobrepor())
        assertTrue(api.mostrarSobreposicao("bolha") { Text("Bolha") })
        // The window count changes only after the main looper runs.
        ShadowLooper.idleMainLooper()
        assertEquals(antes + 1, janelas.views.size)
        api.removerSobreposicao("bolha")
        ShadowLooper.idleMainLooper()
        assertEquals(antes, janelas.views.size)
        // Removida antes de a janela ser posta: ela não chega a aparecer.
        api.mostrarSobreposicao("bolha") { Text("Bolha") }
        api.removerSobreposicao("bolha")
        ShadowLooper.idleMainLooper()
        assertEquals(antes, janelas.views.size)
    }
}
