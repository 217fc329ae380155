package coringa.casca

import android.app.Application
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coringa.contrato.Api
import coringa.contrato.ApiFundo
import coringa.contrato.ExecutorTarefa
import coringa.contrato.Modulo
import coringa.contrato.ReceptorPush
import coringa.contrato.ReceptorToken
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.awaitCancellation

val app: Application get() = ApplicationProvider.getApplicationContext()
val prefs get() = app.getSharedPreferences("coringa", Context.MODE_PRIVATE)
/** A intenção com que o lançador abre o app, como quem toca no ícone. */
val lancador get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
fun registro(): String = File(app.filesDir, "registro.txt").let { if (it.exists()) it.readText() else "" }

/** Um módulo como os de terceiros: mostra uma tela e anota o que recebe. */
class ModuloTeste : Modulo, ExecutorTarefa, ReceptorPush, ReceptorToken {
    override val titulo = "Módulo de teste"

    @Composable
    override fun Tela(api: Api) {
        ultimaApi = api
        Text("Tela de ${api.moduloId}")
    }

    override suspend fun executar(fundo: ApiFundo, nome: String, dados: Map<String, String>) {
        recebidos += "$nome $dados"
        awaitCancellation()
    }

    override suspend fun aoReceberPush(fundo: ApiFundo, dados: Map<String, String>) { recebidos += "push ${fundo.moduloId} $dados" }

    override suspend fun aoNovoToken(fundo: ApiFundo, token: String) { recebidos += "token ${fundo.moduloId} $token" }

    companion object {
        @Volatile var ultimaApi: Api? = null
        val recebidos = CopyOnWriteArrayList<String>()
    }
}

/** Sobe o servidor de stubs/servidor numa pasta com manifesto.json e aponta o app para ele. */
class ServidorTeste : AutoCloseable {
    val pasta: File = Files.createTempDirectory("servidor").toFile()
    private var processo: Process? = null

    fun modulo(id: String, versao: Int): String {
        File(pasta, "$id-$versao.jar").writeText("jar de $id, versão $versao")
        return """{"id": "$id", "titulo": "Módulo $id", "versao": $versao, "classe": "${ModuloTeste::class.java.name}", "arquivo": "$id-$versao.jar"}"""
    }

    fun iniciar(serie: Long, vararg modulos: String, extra: String = ""): ServidorTeste {
        close()
        File(pasta, "manifesto.json").writeText("""{"serie": $serie, "inicial": "", "modulos": [${modulos.joinToString()}]$extra}""")
        val porta = ServerSocket(0).use { it.localPort }
        processo = ProcessBuilder("java", "stubs/servidor/Servidor.java", pasta.path, "$porta").redirectErrorStream(true).start()
            .also { check(it.inputStream.bufferedReader().readLine().startsWith("servindo")) }
        prefs.edit().putString("servidores", "http://127.0.0.1:$porta").putString("downloads", "http://127.0.0.1:$porta").commit()
        return this
    }

    override fun close() { processo?.destroy(); processo?.waitFor() }
}

fun esperar(condicao: () -> Boolean) {
    val limite = System.currentTimeMillis() + 20_000
    while (!condicao()) { check(System.currentTimeMillis() < limite) { "não aconteceu a tempo" }; Thread.sleep(20) }
}

/** Abre o módulo "agenda" como o toque numa notificação dele; a Api que ele recebeu fica em ModuloTeste.ultimaApi. */
fun ComposeTestRule.abrirAgenda(): ActivityScenario<MainActivity> {
    publicar("agenda" to 1).close()
    ModuloTeste.ultimaApi = null
    ModuloTeste.recebidos.clear()
    return ActivityScenario.launch<MainActivity>(Notificacoes.intencaoAbrir("agenda")).also {
        waitUntil(10_000) { onAllNodesWithText("Tela de agenda").fetchSemanticsNodes().isNotEmpty() }
    }
}

/** Com o módulo "agenda" aberto, entrega a Api que ele recebeu. */
fun ComposeTestRule.comAgenda(bloco: (Api) -> Unit) = abrirAgenda().use { bloco(ModuloTeste.ultimaApi!!) }

/** Publica os módulos e faz a verificação que a tela faz. */
fun publicar(vararg modulos: Pair<String, Int>): ServidorTeste = ServidorTeste().run {
    iniciar(1, *modulos.map { (id, v) -> modulo(id, v) }.toTypedArray())
}.also { check(Modulos.atualizar() is Resultado.Ok) }
