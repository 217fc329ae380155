package coringa.casca

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class InicioTest {
    @get:Rule val tela = createEmptyComposeRule()

    @Test
    fun oLancadorAbreAInicialEAVerificacaoListaOsModulos() {
        assertTrue(app is Casca)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel(Notificacoes.CANAL_SISTEMA))
        assertNotNull(nm.getNotificationChannel(Notificacoes.CANAL_SERVICO))
        ServidorTeste().use { s ->
            s.iniciar(1, s.modulo("agenda", 1), s.modulo("relogio", 1))
            ActivityScenario.launch<MainActivity>(lancador).use {
                tela.onNodeWithText("Nenhum módulo ainda. Procure atualizações.").assertExists()
                tela.onNodeWithText("Procurar atualizações").performClick()
                tela.waitUntil(20_000) { tela.onAllNodesWithText("Conteúdo novo baixado.").fetchSemanticsNodes().isNotEmpty() }
                tela.onNodeWithText("Módulo agenda").assertExists()
                tela.onNodeWithText("Módulo relogio").assertExists()
            }
        }
    }
}
