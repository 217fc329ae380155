/*
 * Gives each module, identified by moduloId, an ApiFundo backed by the shell's application context
 * and singletons. Most calls pass moduloId on to Push, Notificacoes, Som, Servico or Sobreposicao,
 * so channels, notifications, sounds, services and overlays are scoped per module. Topic, volume,
 * vibration and permission calls are forwarded without the id. Module storage is kept apart by id,
 * in its own folder and its own preferences file. Every member reads Fundo.app at call time
 * instead of holding a context, and HTTP work runs on the IO dispatcher.
 */
package coringa.casca

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings

import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat

import coringa.contrato.ApiFundo
import coringa.contrato.CanalAudio
import coringa.contrato.RespostaHttp
import coringa.contrato.TipoServico

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A implementação da [ApiFundo] que a casca entrega a cada módulo.
 * O módulo só vê o contrato; os recursos de Android/Compose ficam aqui.
 *
 * Camada fina sobre os singletons da casca (Push, Permissoes, Som,
 * Servico, Sobreposicao, Notificacoes, Registro).
 */
class FundoImpl(override val moduloId: String) : ApiFundo {

    /**
     * Re-read from Fundo.app on each access, not stored in the instance.
     */
    override val contexto: Context get() = Fundo.app

    /**
     * Each access rebuilds filesDir/dados/<moduloId> and calls mkdirs, so the folder exists
     * afterwards; for id "x" this gives filesDir/dados/x, and the mkdirs result is not checked.
     */
    override val pastaDados: File
        get() = File(Fundo.app.filesDir, "dados/$moduloId").also { it.mkdirs() }

    /**
     * Only PERMISSION_GRANTED gives true; a denied result gives false.
     */
    override fun temPermissao(permissao: String): Boolean =
        ContextCompat.checkSelfPermission(Fundo.app, permissao) == PackageManager.PERMISSION_GRANTED

    /**
     * Any exception during the lookup becomes false through runCatching. A null active network or
     * null capabilities also gives false, because null == true is false.
     */
    override fun temInternet(): Boolean = runCatching {
        val cm = Fundo.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val rede = cm.activeNetwork
        cm.getNetworkCapabilities(rede)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrDefault(false)

    /**
     * Sends the optional body and returns the status code with the response bytes; the finally
     * block disconnects even when the request throws.
     */
    override suspend fun http(
        url: String, metodo: String, corpo: ByteArray?, cabecalhos: Map<String, String>
    ): RespostaHttp = withContext(Dispatchers.IO) {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            // Timeouts in milliseconds: 20 s to connect, 30 s to read.
            c.connectTimeout = 20000
            c.readTimeout = 30000
            c.requestMethod = metodo
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Coringa/1.0")
            // Caller headers are set after the default User-Agent, so a caller entry named
            // User-Agent replaces it.
            for ((k, v) in cabecalhos) c.setRequestProperty(k, v)
            // doOutput is enabled only when there is a body to write.
            if (corpo != null) {
                c.doOutput = true
                c.outputStream.use { it.write(corpo) }
            }
            val codigo = c.responseCode
            // For codes 400 and above, HttpURLConnection.inputStream throws, so the body is read
            // from errorStream; a 404 returns code 404 with the error page bytes.
            val fluxo = if (codigo >= 400) c.errorStream else c.inputStream
            // errorStream can be null, and then an empty array is returned instead of failing.
            val bytes = fluxo?.use { it.readBytes() } ?: ByteArray(0)
            RespostaHttp(codigo, bytes)
        } finally {
            c.disconnect()
        }
    }

    /**
     * Each module gets its own private preferences file, mod_<moduloId>, so keys from different
     * modules never collide.
     */
    private fun prefs(): SharedPreferences =
        Fundo.app.getSharedPreferences("mod_$moduloId", Context.MODE_PRIVATE)

    override fun guardar(chave: String, valor: String?) {
        val e = prefs().edit()
        // A null value removes the key instead of storing null, so a later ler returns null for
        // it.
        if (valor == null) e.remove(chave) else e.putString(chave, valor)
        // apply writes to disk asynchronously, but the in-memory copy updates at once, so an
        // immediate ler sees the new value.
        e.apply()
    }

    override fun ler(chave: String): String? = prefs().getString(chave, null)

    /**
     * Every log line is prefixed with the module id in brackets, for example "[m1] texto".
     */
    override fun log(mensagem: String) = Registro.anotar("[$moduloId] $mensagem")

    override fun pushDisponivel(): Boolean = Push.configurado()

    override suspend fun registrarPush(): String? = Push.registrar(moduloId)

    override suspend fun cancelarPush() {
        Push.cancelar(moduloId)
    }

    override suspend fun inscreverTopico(topico: String): Boolean = Push.inscrever(topico)

    override suspend fun sairTopico(topico: String): Boolean = Push.sair(topico)

    override fun criarCanal(id: String, nome: String, importancia: Int, vibrar: Boolean) =
        Notificacoes.criarCanal(moduloId, id, nome, importancia, vibrar)

    override fun notificar(
        id: Int, canal: String, titulo: String, texto: String, furarTelaBloqueio: Boolean
    ) = Notificacoes.notificar(moduloId, id, canal, titulo, texto, furarTelaBloqueio)

    override fun cancelarNotificacao(id: Int) = Notificacoes.cancelar(moduloId, id)

    override fun tocar(origem: String, canal: CanalAudio, repetir: Boolean, volumePercent: Int?): Int =
        Som.tocar(moduloId, origem, canal, repetir, volumePercent)

    override fun pararSom(id: Int?) = Som.parar(id)

    override fun volume(canal: CanalAudio): Int = Som.volume(canal)

    override fun definirVolume(canal: CanalAudio, percent: Int) = Som.definirVolume(canal, percent)

    override fun vibrar(padraoMs: LongArray, repetir: Boolean) = Som.vibrar(padraoMs, repetir)

    override fun pararVibracao() = Som.pararVibracao()

    override fun iniciarServico(
        tarefa: String, dados: Map<String, String>, titulo: String, texto: String, tipo: TipoServico
    ) = Servico.iniciar(moduloId, tarefa, dados, titulo, texto, tipo)

    override fun pararServico() = Servico.parar(moduloId)

    override fun servicoAtivo(): Boolean = Servico.ativo(moduloId)

    override fun podeSobrepor(): Boolean = Settings.canDrawOverlays(Fundo.app)

    /**
     * Opens the system overlay-permission screen for this app, using a package: URI built from the
     * app's own package name.
     */
    override fun pedirSobrepor() = Fundo.abrirConfiguracao(
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${Fundo.app.packageName}"))
    )

    override fun mostrarSobreposicao(
        id: String, largura: Int, altura: Int, conteudo: @Composable () -> Unit
    ): Boolean = Sobreposicao.mostrar(moduloId, id, largura, altura, conteudo)

    override fun removerSobreposicao(id: String) = Sobreposicao.remover(moduloId, id)

    override fun podeFurarTelaBloqueio(): Boolean = Permissoes.podeFurarTelaBloqueio()

    override fun pedirFurarTelaBloqueio() = Permissoes.pedirFurarTelaBloqueio()

    override fun ignoraEconomiaBateria(): Boolean = Permissoes.ignoraEconomiaBateria()

    override fun pedirIgnorarEconomiaBateria() = Permissoes.pedirIgnorarEconomiaBateria()

    override fun podeNotificar(): Boolean = Permissoes.podeNotificar()

    /**
     * The shell version number reported to modules is fixed.
     */
    override val versaoCasca: Int get() = 9
}
