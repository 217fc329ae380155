package coringa.contrato

import android.app.NotificationManager
import android.content.Context
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import java.io.File

/**
 * O que a CASCA entrega a todo módulo: log, internet, preferências, notificação, som,
 * serviço em plano de fundo e arquivos.
 */
interface ApiFundo {

    /** Identidade do módulo. */
    val moduloId: String

    /**
     * Versão da CASCA que está rodando. O módulo pode consultar antes de usar um recurso
     * novo — `if (versaoCasca >= 3) api.metodoNovo()`.
     */
    val versaoCasca: Int

    /**
     * Context for system services and resources.
     */
    val contexto: Context
    val pastaDados: File   // a pasta de dados deste módulo

    /**
     * Null when nothing was stored under the key.
     */
    fun ler(chave: String): String?
    fun guardar(chave: String, valor: String?)

    /** Pede internet sem saber se o celular está usando Wi-Fi ou dados. */
    suspend fun http(
        url: String,
        metodo: String = "GET",
        corpo: ByteArray? = null,
        cabecalhos: Map<String, String> = emptyMap()
    ): RespostaHttp

    fun log(mensagem: String)

    // --- Notificação -----------------------------------------------------------------

    fun podeNotificar(): Boolean

    // --- Sobreposição ----------------------------------------------------------------
    //
    // Uma tela por cima de TUDO.

    fun podeSobrepor(): Boolean

    /** Manda para a tela certa do sistema; o módulo reverifica ao voltar. */
    fun pedirSobrepor()

    /**
     * Mostra [conteudo] por CIMA da tela. [largura]/[altura]; WRAP_CONTENT (-2) é junto do
     * conteúdo. False = não conseguiu.
     */
    fun mostrarSobreposicao(
        id: String,
        largura: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        altura: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        conteudo: @Composable () -> Unit,
    ): Boolean

    /**
     * Takes the same id given to mostrarSobreposicao().
     */
    fun removerSobreposicao(id: String)

    // --- Som -------------------------------------------------------------------------

    /**
     * Toca um som. Fontes:
     * `padrao:alarme` (padrão) | `padrao:toque` | `padrao:notificacao` |
     * `arquivo:<nome>` (na pasta de dados deste módulo) | `uri:<content://...>` | `url:<http(s)://...>`.
     * Devolve o id para parar depois (ou -1 se não conseguiu).
     */
    fun tocar(origem: String, canal: CanalAudio = CanalAudio.ALARME, repetir: Boolean = false, volumePercent: Int? = null): Int
    /**
     * Null stops every sound of the module at once.
     */
    fun pararSom(id: Int? = null)
    /**
     * Percent of the stream's maximum, 0 to 100.
     */
    fun volume(canal: CanalAudio): Int
    fun definirVolume(canal: CanalAudio, percent: Int)
    /** Sobe/desce o volume (canal padrão: o do alarme). */
    fun aumentarVolume(canal: CanalAudio = CanalAudio.ALARME, passoPercent: Int = 10) =
        definirVolume(canal, volume(canal) + passoPercent)
    /**
     * Adds or subtracts from the current reading, so values such as -5 or 110 reach definirVolume
     * unclamped.
     */
    fun diminuirVolume(canal: CanalAudio = CanalAudio.ALARME, passoPercent: Int = 10) =
        definirVolume(canal, volume(canal) - passoPercent)

    // --- Vibração --------------------------------------------------------------------

    /** Padrão alternado pausa/vibra/pausa/vibra... em ms. [repetir] repete até pararVibracao(). */
    fun vibrar(padraoMs: LongArray, repetir: Boolean = false)
    /**
     * Needed to end a vibration started with repetir = true.
     */
    fun pararVibracao()

    fun notificar(id: Int, canal: String, titulo: String, texto: String, furarTelaBloqueio: Boolean = false)
    fun cancelarNotificacao(id: Int)
    /**
     * Importance is an Android NotificationManager importance level.
     */
    fun criarCanal(id: String, nome: String, importancia: Int = NotificationManager.IMPORTANCE_HIGH, vibrar: Boolean = true)

    // --- Serviço em plano de fundo ---------------------------------------------------
    //
    // Você só diz QUAL tarefa rodar; a tarefa é um ExecutorTarefa do seu módulo.
    fun iniciarServico(tarefa: String, dados: Map<String, String> = emptyMap(), titulo: String = "", texto: String = "", tipo: TipoServico = TipoServico.DADOS)
    fun pararServico()
    fun servicoAtivo(): Boolean

    // --- Furar a tela bloqueada ------------------------------------------------------
    fun podeFurarTelaBloqueio(): Boolean
    /**
     * Returns nothing. Check podeFurarTelaBloqueio() again afterwards.
     */
    fun pedirFurarTelaBloqueio()

    // --- Limitação de execução em plano de fundo (Doze) ------------------------------

    /** Já está isento da economia de bateria? */
    fun ignoraEconomiaBateria(): Boolean
    /**
     * Returns nothing. Check ignoraEconomiaBateria() again afterwards.
     */
    fun pedirIgnorarEconomiaBateria()

    // --- Push ------------------------------------------------------------------------

    fun pushDisponivel(): Boolean

    /** O token do aparelho. Nulo se não conseguiu. */
    suspend fun registrarPush(): String?

    suspend fun inscreverTopico(topico: String): Boolean

    /**
     * True if leaving the topic worked.
     */
    suspend fun sairTopico(topico: String): Boolean

    /**
     * Undoes registrarPush().
     */
    suspend fun cancelarPush()

    // --- Rede ------------------------------------------------------------------------

    /** Tem conexão? */
    fun temInternet(): Boolean

    // --- Permissões ------------------------------------------------------------------

    /** Use sempre esta para ver se uma permissão já foi dada. */
    fun temPermissao(permissao: String): Boolean
}
