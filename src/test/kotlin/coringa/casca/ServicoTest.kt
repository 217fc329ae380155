package coringa.casca

import android.app.Notification
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import coringa.contrato.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** O serviço em primeiro plano que roda o ExecutorTarefa de um módulo. */
@RunWith(AndroidJUnit4::class)
class ServicoTest {
    @get:Rule val tela = createEmptyComposeRule()

    /** O módulo pede a tarefa; o sistema sobe o serviço com o pedido que a casca fez. */
    private fun iniciarTarefa(api: Api): ServiceController<ServicoPrimeiroPlano> {
        api.iniciarServico("t", mapOf("k" to "v"), titulo = "Sincronizando")
        val pedido = shadowOf(app).nextStartedService
        assertEquals(ServicoPrimeiroPlano.ACAO_INICIAR, pedido.action)
        val servico = Robolectric.buildService(ServicoPrimeiroPlano::class.java, pedido).create().startCommand(0, 1)
        esperar { "t {k=v}" in ModuloTeste.recebidos }
        assertTrue(api.servicoAtivo())
        val aviso = shadowOf(servico.get()).lastForegroundNotification
        assertEquals("Sincronizando", aviso.extras.getString(Notification.EXTRA_TITLE))
        return servico
    }

    @Test
    fun aTarefaRodaEmPrimeiroPlanoEParaPeloModulo() = tela.comAgenda { api ->
        val servico = iniciarTarefa(api)
        api.pararServico()
        esperar { !api.servicoAtivo() && shadowOf(servico.get()).isStoppedBySelf }
        assertTrue(registro().contains("[agenda] tarefa 't' começou"))
        assertTrue(registro().contains("[agenda] tarefa 't' parada"))
    }

    @Test
    fun oBotaoPararDaNotificacaoCancelaTudo() = tela.comAgenda { api ->
        val servico = iniciarTarefa(api)
        servico.withIntent(Intent(app, ServicoPrimeiroPlano::class.java).setAction(ServicoPrimeiroPlano.ACAO_PARAR)).startCommand(0, 2)
        assertTrue(Servico.trabalhos.isEmpty())
        assertTrue(shadowOf(servico.get()).isForegroundStopped)
        esperar { registro().contains("[agenda] tarefa 't' parada") }
    }
}
