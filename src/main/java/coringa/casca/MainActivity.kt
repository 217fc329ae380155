/*
 * Draws the app's single screen: either the start list of modules, update notices and special
 * permissions, or the screen of one open module chosen by a launch intent or a tap. Compose state
 * fields decide what is drawn. abrir loads a module off the main thread and sets Sessao.aberto and
 * aberto together, while fechar clears both and rereads the module list. Module code reaches the
 * activity through ApiCasca. It calls pedirPermissoesComExplicacao to queue an explanation dialog
 * and lancar to start an activity for a result. Each result callback sits in a one-shot field that
 * is cleared once it fires.
 */
package coringa.casca

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import coringa.contrato.Modulo
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A tela do app: a inicial (módulos, atualizações, permissões especiais) ou a do módulo aberto.
 */
class MainActivity : ComponentActivity() {

    /**
     * The open module with its info; null draws the start screen. Only abrir and fechar assign it,
     * each together with Sessao.aberto.
     */
    private var aberto by mutableStateOf<Pair<ModuloInfo, Modulo>?>(null)
    private var modulos by mutableStateOf(emptyList<ModuloInfo>())
    /**
     * Status text from the last update check or from a module that failed to open; blank text is
     * not drawn.
     */
    private var mensagem by mutableStateOf("")
    /**
     * True while verificar runs; it disables the check button so two checks cannot run at once.
     */
    private var verificando by mutableStateOf(false)
    private var itens by mutableStateOf(emptyList<Permissoes.Item>())
    /**
     * Items from Permissoes.perdidas, listed in a dialog until it is dismissed or every item is
     * forgotten.
     */
    private var perdidas by mutableStateOf(emptyList<Permissoes.Item>())
    /**
     * Release notes shown once after an app update; the dialog empties the list when it closes.
     */
    private var novidades by mutableStateOf(emptyList<String>())
    /**
     * A waiting explanation: each permission name maps to the module's reason, paired with the
     * callback that gets the granted map; non-null shows the dialog.
     */
    private var pedido by mutableStateOf<Pair<Map<String, String>, (Map<String, Boolean>) -> Unit>?>(null)

    /**
     * Holds one callback at a time; it is cleared after use so it never receives a later result.
     */
    private var aoPermitir: ((Map<String, Boolean>) -> Unit)? = null
    /**
     * Registered as a field initializer because an activity must register result launchers before
     * it reaches STARTED.
     */
    private val permissoes = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        aoPermitir?.invoke(it); aoPermitir = null
    }
    private var aoResultado: ((Int, Intent?) -> Unit)? = null
    /**
     * The result code and data go to the callback stored by lancar, which is then dropped.
     */
    private val lancador = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        aoResultado?.invoke(it.resultCode, it.data); aoResultado = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The notes are read before marcarVersaoVista records the current version, so they show on
        // the first open after an update and not again.
        if (AtualizacaoCasca.acabouDeAtualizar()) novidades = AtualizacaoCasca.novidadesInstaladas()
        // Also on a first open, so that a later update is told apart from it.
        AtualizacaoCasca.marcarVersaoVista()
        // Loaded before setContent so the first frame already lists the modules.
        modulos = Modulos.disponiveis()
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    val atual = aberto
                    // Reading aberto into a local allows the smart cast on a mutable property.
                    if (atual == null) Inicio() else TelaModulo(atual.first, atual.second)
                }
                // Drawn after the Surface so the dialogs sit over either screen.
                Dialogos()
            }
        }
        // abrir launches a coroutine, so it is fine to call it here after setContent.
        tratar(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent reaching the running activity, such as a notification tap, goes down the
        // same path and may switch the open module.
        tratar(intent)
    }

    override fun onResume() {
        super.onResume()
        // Reread on every resume. perdidas is read before memorizar runs.
        itens = Permissoes.lista()
        perdidas = Permissoes.perdidas()
        Permissoes.memorizar()
    }

    /** coringa.ABRIR abre o módulo do extra; a abertura normal, o inicial do manifesto. */
    private fun tratar(intent: Intent) {
        // The "furar" extra makes the activity show over the lock screen and turn the screen on;
        // module notifications posted with furarTelaBloqueio carry it, as the tests check.
        if (intent.getBooleanExtra("furar", false)) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // coringa.ABRIR uses the extra even when the module is not listed, and abrir then reports
        // it as unavailable. Any other intent opens the manifest's initial module only if the list
        // contains it.
        val id = if (intent.action == "coringa.ABRIR") intent.getStringExtra("modulo")
        else Modulos.inicial().takeIf { inicial -> modulos.any { it.id == inicial } }
        id?.let(::abrir)
    }

    private fun abrir(id: String) {
        lifecycleScope.launch {
            // moduloVivo runs on the IO dispatcher; lifecycleScope resumes on the main thread, so
            // the state writes below happen there.
            val vivo = withContext(Dispatchers.IO) { Modulos.moduloVivo(id) }
            if (vivo == null) {
                // A failed open also closes whatever was open, so the user lands on the start
                // screen with the message.
                fechar()
                mensagem = "O módulo $id não está disponível."
            } else {
                Sessao.aberto = vivo.first.chave
                aberto = vivo
            }
        }
    }

    private fun fechar() {
        Sessao.aberto = null
        aberto = null
        // Rereads the list on return so it reflects any changes made while a module was open.
        modulos = Modulos.disponiveis()
    }

    private fun verificar() {
        verificando = true
        lifecycleScope.launch {
            // Only the message of the Resultado is kept; the list is reread after both Ok and
            // Falha.
            mensagem = withContext(Dispatchers.IO) { Modulos.atualizar() }.mensagem
            modulos = Modulos.disponiveis()
            verificando = false
        }
    }

    /** Chamado pela [ApiCasca]: explica as permissões pendentes antes de pedir ao sistema. */
    fun pedirPermissoesComExplicacao(pendentes: Map<String, String>, aoResponder: (Map<String, Boolean>) -> Unit) {
        // Only stores the request. The system prompt starts when the user taps Continuar in
        // Dialogos.
        pedido = pendentes to aoResponder
    }

    fun lancar(intent: Intent, aoResultado: (Int, Intent?) -> Unit) {
        // The callback is stored before launching so the registered result handler can find it.
        this.aoResultado = aoResultado
        lancador.launch(intent)
    }

    @Composable
    private fun TelaModulo(info: ModuloInfo, modulo: Modulo) {
        // Back closes the module instead of finishing the activity.
        BackHandler { fechar() }
        // Remembered per chave, so recomposition keeps one ApiCasca while a module stays open.
        // aoVoltar and aoAbrirOutro route back into fechar and abrir.
        val api = remember(info.chave) { ApiCasca(this, info.id, aoVoltar = ::fechar, aoAbrirOutro = ::abrir) }
        modulo.Tela(api)
    }

    @Composable
    private fun Inicio() {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Coringa", style = MaterialTheme.typography.headlineMedium)
            // Shown only while AtualizacaoCasca.pendente is set; the button stays disabled while a
            // download runs.
            AtualizacaoCasca.pendente?.let { nova ->
                Text("Nova versão do app: ${nova.nome}", style = MaterialTheme.typography.titleMedium)
                nova.novidades.forEach { Text("• $it") }
                Button(onClick = { AtualizacaoCasca.baixarEInstalar(nova) }, enabled = !AtualizacaoCasca.baixando) {
                    Text("Atualizar o app")
                }
            }
            if (AtualizacaoCasca.mensagem.isNotEmpty()) Text(AtualizacaoCasca.mensagem)

            Text("Módulos", style = MaterialTheme.typography.titleMedium)
            if (modulos.isEmpty()) Text("Nenhum módulo ainda. Procure atualizações.")
            // Tapping a row opens that module through abrir.
            modulos.forEach { m ->
                Text(m.titulo, Modifier.fillMaxWidth().clickable { abrir(m.id) }.padding(vertical = 12.dp))
            }
            Button(onClick = ::verificar, enabled = !verificando) { Text("Procurar atualizações") }
            val ultima = Modulos.ultimaVerificacao()
            // A value of 0 means no check has run yet; otherwise the time uses the locale's
            // default date and time format.
            Text(if (ultima == 0L) "Nunca verificado." else "Última verificação: ${DateFormat.getDateTimeInstance().format(Date(ultima))}")
            if (mensagem.isNotEmpty()) Text(mensagem)

            Text("Permissões especiais", style = MaterialTheme.typography.titleMedium)
            // The Ligar button appears only for items that are off and runs the item's corrigir.
            itens.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${item.nome}: ${if (item.ok) "ligada" else "desligada"}", Modifier.weight(1f))
                    if (!item.ok) TextButton(onClick = item.corrigir) { Text("Ligar") }
                }
            }
        }
    }

    @Composable
    private fun Dialogos() {
        // onDismissRequest does nothing, so the user must choose. Continuar hands responder to
        // aoPermitir and requests every pending name. "Agora não" answers false for each name
        // without asking the system.
        pedido?.let { (pendentes, responder) ->
            AlertDialog(
                onDismissRequest = {},
                title = { Text("O módulo pede permissões") },
                text = {
                    Column { pendentes.forEach { (nome, motivo) -> Text("${PermissoesComuns.titulos[nome]}: $motivo") } }
                },
                confirmButton = {
                    TextButton(onClick = {
                        pedido = null
                        aoPermitir = responder
                        permissoes.launch(pendentes.keys.toTypedArray())
                    }) { Text("Continuar") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        pedido = null
                        responder(pendentes.mapValues { false })
                    }) { Text("Agora não") }
                },
            )
        }
        // Dismiss and Fechar clear the list for now only. Esquecer forgets that chave in
        // Permissoes and removes only that row; the dialog closes after the last row goes.
        if (perdidas.isNotEmpty()) {
            AlertDialog(
                onDismissRequest = { perdidas = emptyList() },
                title = { Text("Permissões desligadas") },
                text = {
                    Column {
                        perdidas.forEach { item ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(item.nome, Modifier.weight(1f))
                                TextButton(onClick = item.corrigir) { Text("Ligar") }
                                TextButton(onClick = {
                                    Permissoes.esquecer(item.chave)
                                    perdidas = perdidas - item
                                }) { Text("Esquecer") }
                            }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { perdidas = emptyList() }) { Text("Fechar") } },
            )
        }
        // Cleared on OK or dismiss; marcarVersaoVista already ran, so the notes do not return on a
        // later open.
        if (novidades.isNotEmpty()) {
            AlertDialog(
                onDismissRequest = { novidades = emptyList() },
                title = { Text("Novidades desta versão") },
                text = { Column { novidades.forEach { Text("• $it") } } },
                confirmButton = { TextButton(onClick = { novidades = emptyList() }) { Text("OK") } },
            )
        }
    }
}
