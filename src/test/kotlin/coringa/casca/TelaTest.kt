package coringa.casca

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import coringa.contrato.Api
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** A tela: abrir e fechar módulos, a queda, e o que a Api faz com a activity. */
@RunWith(AndroidJUnit4::class)
class TelaTest {
    @get:Rule val tela = createEmptyComposeRule()
    private var cena: ActivityScenario<MainActivity>? = null

    @After fun fechar() { cena?.close() }

    private fun iniciar(intent: Intent = lancador) {
        cena = ActivityScenario.launch(intent)
    }

    private fun esperarTexto(texto: String) =
        tela.waitUntil(10_000) { tela.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

    private fun abrirAgenda(): Api {
        cena = tela.abrirAgenda()
        return ModuloTeste.ultimaApi!!
    }

    private fun naTela(bloco: (MainActivity) -> Unit) = cena!!.onActivity(bloco)

    @Test
    fun abrePelaListaEVoltaPeloBotaoOuPelaApi() {
        publicar("agenda" to 1, "relogio" to 1).close()
        iniciar()
        tela.onNodeWithText("Módulo agenda").performClick()
        esperarTexto("Tela de agenda")
        assertEquals("agenda@1", Sessao.aberto)
        Espresso.pressBack()
        tela.onNodeWithText("Procurar atualizações").assertExists()
        assertNull(Sessao.aberto)

        tela.onNodeWithText("Módulo agenda").performClick()
        esperarTexto("Tela de agenda")
        naTela { ModuloTeste.ultimaApi!!.abrirModulo("relogio") }
        esperarTexto("Tela de relogio")
        naTela { ModuloTeste.ultimaApi!!.voltar() }
        esperarTexto("Procurar atualizações")
        cena!!.close()
        iniciar(Notificacoes.intencaoAbrir("sumido"))
        esperarTexto("O módulo sumido não está disponível.")
    }

    @Test
    fun aQuedaComUmModuloAbertoRecuaParaAVersaoAnterior() {
        ServidorTeste().use { s ->
            s.iniciar(1, s.modulo("agenda", 1)); Modulos.atualizar()
            s.iniciar(2, s.modulo("agenda", 2)); Modulos.atualizar()
        }
        iniciar(Notificacoes.intencaoAbrir("agenda"))
        esperarTexto("Tela de agenda")
        assertEquals("agenda@2", Sessao.aberto)
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("bug do módulo"))
        assertTrue(registro().contains("QUEDA (agenda@2): java.lang.IllegalStateException: bug do módulo"))
        Modulos.iniciar(app)
        assertEquals(listOf("agenda@1"), Modulos.disponiveis().map { it.chave })
    }

    @Test
    fun pedirPermissoesExplicaPedeAoSistemaEDaUmaResposta() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        val api = abrirAgenda()
        val respostas = mutableListOf<Map<String, Boolean>>()
        val camera = "android.permission.CAMERA"
        val microfone = "android.permission.RECORD_AUDIO"
        val pedido = mapOf(
            camera to "Para tirar a foto", microfone to "Para gravar o recado",
            "android.permission.POST_NOTIFICATIONS" to "Para avisar",
            "android.permission.INTERNET" to "Não está na lista", "android.permission.ACCESS_FINE_LOCATION" to " ",
        )
        naTela { api.pedirPermissoes(pedido) { respostas += it } }
        tela.onNodeWithText("Câmera: Para tirar a foto").assertExists()
        tela.onNodeWithText("Continuar").performClick()
        naTela { a ->
            val r = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(camera, microfone), r.requestedPermissions.toList())
            shadowOf(app).grantPermissions(camera)
            a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        }
        tela.waitForIdle()
        assertEquals(
            listOf(mapOf(camera to true, microfone to false, "android.permission.POST_NOTIFICATIONS" to true,
                "android.permission.INTERNET" to false, "android.permission.ACCESS_FINE_LOCATION" to false)),
            respostas,
        )
        naTela { api.pedirPermissoes(mapOf(microfone to "Para gravar")) { respostas += it } }
        tela.onNodeWithText("Agora não").performClick()
        assertEquals(mapOf(microfone to false), respostas.last())
    }

    @Test
    fun lancarDevolveOResultadoEUriDeArquivoUsaOProvedor() {
        val api = abrirAgenda()
        var recebido: Pair<Int, String?>? = null
        naTela { a ->
            api.lancar(Intent("android.media.action.IMAGE_CAPTURE")) { codigo, dados -> recebido = codigo to dados?.getStringExtra("foto") }
            val pedido = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().putExtra("foto", "f.jpg"))
        }
        tela.waitForIdle()
        assertEquals(Activity.RESULT_OK to "f.jpg", recebido)
        val arquivo = File(api.pastaDados, "foto.jpg").apply { writeText("x") }
        assertEquals("content://fun.fortec.coringa.arquivos/dados/agenda/foto.jpg", api.uriDeArquivo(arquivo).toString())
    }

    @Test
    fun permissoesEspeciaisMostramOEstadoELevamAConfiguracao() {
        ShadowSettings.setCanDrawOverlays(true)
        Permissoes.memorizar()
        ShadowSettings.setCanDrawOverlays(false)
        iniciar()
        tela.onNodeWithText("Permissões desligadas").assertExists()
        tela.onNodeWithText("Esquecer").performClick()
        assertTrue(Permissoes.perdidas().isEmpty())
        tela.onNodeWithText("Sobrepor outros apps: desligada").assertExists()
        tela.onAllNodesWithText("Ligar")[0].performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

        val api = FundoImpl("agenda")
        assertFalse(api.ignoraEconomiaBateria())
        api.pedirIgnorarEconomiaBateria()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        api.pedirFurarTelaBloqueio()
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
    }
}
