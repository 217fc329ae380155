/*
 * Checks the stored manifest's "casca" section for a newer app build and notifies once per
 * version. On request it downloads the APK, checks its SHA-256 and hands it to the system
 * PackageInstaller. The three Compose state fields let a UI observe the pending offer, the
 * download flag and a status line. depoisDeVerificar reads Modulos.manifestoGuardado, so it only
 * sees what has already been stored there. baixarEInstalar then runs on Fundo.escopo with the IO
 * dispatcher and ends in instalar. The "coringa" preferences hold the last notified version, the
 * download hosts and the seen version.
 */
package coringa.casca

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Atualização da própria casca, vinda da seção "casca" do manifesto.
 * Baixa o APK, confere o SHA-256 contra o manifesto e entrega pro
 * instalador nativo do Android.
 */
object AtualizacaoCasca {

    /**
     * Backed by mutableStateOf so Compose recomposes on change; these are also written from the IO
     * coroutine in baixarEInstalar.
     */
    var pendente: InfoCasca? by mutableStateOf(null)
    var baixando: Boolean by mutableStateOf(false)
    var mensagem: String by mutableStateOf("")

    private val app get() = Fundo.app
    private val prefs get() = app.getSharedPreferences("coringa", Context.MODE_PRIVATE)

    /**
     * A missing required key or wrong type throws inside runCatching and yields null rather than a
     * partial InfoCasca; nome falls back to the version as text, novidades to an empty list, and
     * the hash is lowercased before later comparison.
     */
    fun interpretar(j: JSONObject?): InfoCasca? = runCatching {
        j ?: return@runCatching null
        InfoCasca(
            versao = j.getInt("versao"),
            nome = j.optString("nome", j.getInt("versao").toString()),
            arquivo = j.getString("arquivo"),
            sha256 = j.getString("sha256").lowercase(),
            novidades = j.optJSONArray("novidades")?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            } ?: emptyList(),
        )
    }.getOrNull()

    fun depoisDeVerificar() {
        val m = Modulos.manifestoGuardado()?.casca
        // A missing manifest, a missing casca section, or versao of 9 or lower clears any earlier
        // offer.
        if (m == null || m.versao <= 9) { pendente = null; return }
        pendente = m
        // avisa uma vez por versão
        if (prefs.getInt("casca_notificada", 0) < m.versao) {
            // The version is stored before notifying, so with 10 stored a manifest of 10 sends
            // nothing, while 11 notifies once and stores 11.
            prefs.edit().putInt("casca_notificada", m.versao).apply()
            Notificacoes.sistema(
                9001,
                "Nova versão do Coringa",
                "Versão ${m.nome} disponível (instalada: 1.8). Toque para ver as novidades e atualizar.",
            )
        }
    }

    fun baixarEInstalar(info: InfoCasca) {
        // Blocks a second download while one runs; the flag is cleared only in the finally block.
        if (baixando) return

        // Without install permission nothing is downloaded; the user is sent to settings and must
        // trigger this again.
        if (!Permissoes.podeInstalarApps()) {
            mensagem = "Falta liberar \"Instalar apps desta fonte\" para o Coringa. Abri a configuração: ative e volte."
            Permissoes.pedirInstalarApps()
            return
        }

        baixando = true; mensagem = "Baixando a versão ${info.nome}…"
        Fundo.escopo.launch(Dispatchers.IO) {
            try {
                // higiene: downloads velhos não ficam dando sopa no cache
                val pasta = File(app.cacheDir, "atualizacao").apply { mkdirs() }
                pasta.listFiles()?.forEach { it.delete() }
                val apk = File(pasta, "Coringa-${info.versao}.apk")

                // endereços separados por vírgula, tentados em ordem
                val casas = prefs.getString("downloads", "https://downloads.example")!!.split(',')
                    .map { it.trim().trimEnd('/') }
                    .filter { it.isNotEmpty() }
                // Hosts are tried in order; a download error logs and moves on, but a hash
                // mismatch ends the whole attempt without trying the remaining hosts.
                for (casa in casas) {
                    try {
                        Modulos.baixarParaArquivo("$casa/${info.arquivo}", apk, 120_000_000L)
                    } catch (t: Throwable) {
                        Registro.anotar("Download da atualização falhou em $casa: $t")
                        continue
                    }

                    if (Seguranca.sha256(apk) != info.sha256) {
                        apk.delete()
                        Registro.anotar("APK da atualização: SHA-256 NÃO bate com o manifesto assinado. Descartado.")
                        mensagem = "O arquivo baixado não confere com o anunciado. Não instalei."
                        return@launch
                    }

                    mensagem = "Entregando ao instalador do Android…"
                    instalar(apk)
                    return@launch
                }
                // Reached only when every host failed, or when the host list was empty.
                mensagem = "Não consegui baixar agora. Tente de novo mais tarde."
            } catch (t: Throwable) {
                Registro.anotar("Atualização falhou: $t")
                mensagem = "Algo falhou (${t.javaClass.simpleName})."
            } finally {
                baixando = false
            }
        }
    }

    private fun instalar(apk: File) {
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            // From Android 12 (S) the session asks to skip the user confirmation step; older
            // versions keep the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = installer.createSession(params)
        // use closes the session after either commit or abandon.
        installer.openSession(sessionId).use { session ->
            try {
                FileInputStream(apk).use { input ->
                    session.openWrite("coringa.apk", 0, apk.length()).use { out ->
                        input.copyTo(out)
                        // Flushes the written bytes to storage before the session is committed.
                        session.fsync(out)
                    }
                }
                // Using sessionId as request code gives one PendingIntent per session;
                // FLAG_UPDATE_CURRENT refreshes an existing one.
                val intent = PendingIntent.getBroadcast(
                    app, sessionId,
                    Intent(app, InstalacaoReceiver::class.java).setAction("coringa.INSTALACAO"),
                    // MUTABLE: o sistema devolve o status da instalação como
                    // extras dentro do Intent
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(intent.intentSender)
            } catch (t: Throwable) {
                // A session that failed to fill is dropped, so the system does not keep it.
                session.abandon()
                throw t
            }
        }
        // Logged once commit returns; the install outcome arrives later through the broadcast.
        Registro.anotar("APK entregue ao instalador do Android")
    }

    /** As novidades do APK que está rodando agora — lidas do assets. */
    fun novidadesInstaladas(): List<String> = runCatching {
        // A missing asset or malformed JSON gives an empty list.
        app.assets.open("novidades.json").bufferedReader()
            .use { it.readText() }
            .let { JSONObject(it) }
            .getJSONArray("itens")
            .let { arr -> (0 until arr.length()).map { arr.getString(it) } }
    }.getOrDefault(emptyList())

    /** Acabou de atualizar? */
    fun acabouDeAtualizar(): Boolean {
        // With the default 0 this returns false; a stored 1 to 8 returns true; 9, as written by
        // marcarVersaoVista, returns false.
        val vista = prefs.getInt("versao_vista", 0)
        // primeira abertura não é "atualização"
        return vista in 1 until 9
    }

    fun marcarVersaoVista() {
        prefs.edit().putInt("versao_vista", 9).apply()
    }
}
