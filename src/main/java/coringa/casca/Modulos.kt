/*
 * Keeps downloadable code modules up to date and loads them. atualizar tries each configured
 * server in turn. For a server it fetches the manifest and its signature, checks them with
 * Seguranca and refuses a lower series. It then downloads each module jar, checks its SHA-256 and
 * keeps up to three versions per module in historico.json. disponiveis picks, per module, the
 * newest version that is not marked bad and whose file still matches its hash, and moduloVivo
 * loads that version through a DexClassLoader and caches it. registrarQueda and iniciar pass the
 * crashed module key across restarts, and iniciar must run first because prefs and raiz need app.
 */
package coringa.casca

import android.content.Context
import android.content.SharedPreferences
import coringa.contrato.Modulo
import dalvik.system.DexClassLoader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gerenciador de módulos: baixa e confere o manifesto assinado, mantém o histórico de
 * versões por módulo e recua para uma versão anterior quando a atual cai.
 */
object Modulos {
    private lateinit var app: Context
    fun iniciar(contexto: Context) {
        app = contexto.applicationContext
        // This key was written by registrarQueda in the previous run. Marking it bad makes
        // disponiveis skip that version, so the next older one in the history is used.
        val caiu = prefs.getString("caiu_com", null)
        if (caiu != null) {
            marcarRuim(caiu)
            // The key is removed so the same crash is handled only once.
            prefs.edit().remove("caiu_com").apply()
            Registro.anotar("O app tinha caído com $caiu aberto: versão marcada como ruim, usando a anterior")
        }
    }

    /** Anota o módulo aberto no momento da queda, para recuar sozinho na próxima abertura. */
    fun registrarQueda() {
        // commit writes before returning, unlike apply, so the key is already stored if the
        // process ends right after.
        Sessao.aberto?.let { prefs.edit().putString("caiu_com", it).commit() }
    }

    private val prefs: SharedPreferences
        get() = app.getSharedPreferences("coringa", Context.MODE_PRIVATE)
    private val raiz: File get() = File(app.filesDir, "coringa").apply { mkdirs() }
    /**
     * Files live under coringa/modulos/<id>/<versao>.jar, so id "x" at version 3 is
     * modulos/x/3.jar.
     */
    private fun arquivoModulo(id: String, versao: Int) = File(raiz, "modulos/$id/$versao.jar")

    // Versões que caíram: não voltam a ser usadas.
    private fun ruins(): Set<String> = prefs.getStringSet("ruins", emptySet()) ?: emptySet()
    /**
     * Adding to a set collapses duplicates, and nothing here removes a key, so a bad version stays
     * excluded.
     */
    fun marcarRuim(chave: String) { prefs.edit().putStringSet("ruins", ruins() + chave).apply() }

    /**
     * A missing id, versao, sha256, classe or arquivo throws JSONException. titulo defaults to the
     * id, minCasca to 1, serie to 0 and inicial to "". A missing modulos array gives an empty
     * list.
     */
    private fun lerManifesto(texto: String): Manifesto {
        val json = JSONObject(texto)
        val arr = json.optJSONArray("modulos") ?: JSONArray()
        val modulos = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ModuloInfo(
                id = o.getString("id"),
                titulo = o.optString("titulo", o.getString("id")),
                versao = o.getInt("versao"),
                sha256 = o.getString("sha256").lowercase(),
                classe = o.getString("classe"),
                arquivo = o.getString("arquivo"),
                minCasca = o.optInt("minCasca", 1),
            )
        }
        return Manifesto(
            serie = json.optLong("serie", 0), inicial = json.optString("inicial", ""), modulos = modulos,
            casca = AtualizacaoCasca.interpretar(json.optJSONObject("casca")),
        )
    }

    /**
     * The signature is checked over the exact stored bytes before parsing. return null leaves
     * manifestoGuardado itself, and any exception becomes null through getOrNull.
     */
    fun manifestoGuardado(): Manifesto? = runCatching {
        val mf = File(raiz, "manifesto.json")
        val ms = File(raiz, "manifesto.sig")
        if (!mf.exists() || !ms.exists()) return null
        val bytes = mf.readBytes()
        if (!Seguranca.assinaturaConfere(bytes, ms.readText())) { Registro.anotar("Manifesto guardado com assinatura inválida: ignorado"); return null }
        lerManifesto(String(bytes))
    }.getOrNull()

    // --- Histórico de versões ---
    private fun historico(): MutableMap<String, MutableList<ModuloInfo>> {
        val mapa = mutableMapOf<String, MutableList<ModuloInfo>>()
        runCatching {
            // The return here leaves historico directly. A parse error later on still returns the
            // entries already put into mapa.
            val f = File(raiz, "historico.json"); if (!f.exists()) return mapa
            val json = JSONObject(f.readText())
            json.keys().forEach { id ->
                val arr = json.getJSONArray(id)
                mapa[id] = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // arquivo is absent in older entries and becomes "" through optString.
                    ModuloInfo(id, o.optString("titulo", id), o.getInt("versao"), o.getString("sha256"), o.getString("classe"), o.optString("arquivo"), o.optInt("minCasca", 1))
                }.toMutableList()
            }
        }
        return mapa
    }

    /**
     * Rewrites the whole file with the same fields that historico reads back.
     */
    private fun guardarHistorico(h: Map<String, List<ModuloInfo>>) {
        val json = JSONObject()
        h.forEach { (id, versoes) -> json.put(id, JSONArray().apply { versoes.forEach { put(JSONObject().put("titulo", it.titulo).put("versao", it.versao).put("sha256", it.sha256).put("classe", it.classe).put("arquivo", it.arquivo).put("minCasca", it.minCasca)) } }) }
        File(raiz, "historico.json").writeText(json.toString())
    }

    /**
     * Quais módulos o usuário pode abrir: por módulo do manifesto, a versão mais nova
     * que não caiu, que a casca suporta e cujo arquivo ainda existe e está intacto.
     */
    fun disponiveis(): List<ModuloInfo> {
        // Without a valid stored manifest nothing is offered, even if jars exist on disk.
        val m = manifestoGuardado() ?: return emptyList()
        val h = historico()
        // Per module, history and manifest entries are merged. distinctBy keeps the first entry,
        // so a history entry beats the manifest entry of the same version. For example, with
        // history 5,4,3 and 5 in ruins, version 4 is chosen if its file hash matches. Modules with
        // no eligible version are dropped.
        return m.modulos.mapNotNull { info ->
            (h[info.id].orEmpty() + info)
                .distinctBy { it.versao }.sortedByDescending { it.versao }
                .firstOrNull {
                    // The whole file is hashed again on every call.
                    it.chave !in ruins() && it.minCasca <= 9 &&
                        arquivoModulo(it.id, it.versao).let { f -> f.exists() && Seguranca.sha256(f) == it.sha256 }
                }
        }
    }

    fun inicial(): String = manifestoGuardado()?.inicial ?: ""
    fun serie(): Long = prefs.getLong("serie", 0)

    private const val UA = "Mozilla/5.0 (Linux; Android) Coringa/1.0"

    /**
     * Any final status other than 200 throws. The body is held in memory and fails once the
     * running total passes limite.
     */
    private fun baixarBytes(url: String, limite: Int = 2_000_000): ByteArray {
        val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 15_000; readTimeout = 30_000; setRequestProperty("User-Agent", UA); setRequestProperty("Cache-Control", "no-cache") }
        try {
            if (c.responseCode != 200) throw RuntimeException("HTTP ${c.responseCode}")
            val saida = ByteArrayOutputStream()
            // The limit is checked before writing each chunk, so with limit 4,096 a 5,000-byte
            // signature fails.
            c.inputStream.use { ins -> val b = ByteArray(16_384); var n: Int; var total = 0; while (ins.read(b).also { n = it } >= 0) { total += n; if (total > limite) throw RuntimeException("arquivo grande demais"); saida.write(b, 0, n) } }
            return saida.toByteArray()
        } finally { c.disconnect() }
    }

    /**
     * Streams to disk instead of memory. If the limit is exceeded, the partial file stays at
     * destino until the caller deletes it.
     */
    internal fun baixarParaArquivo(url: String, destino: File, limite: Long = 60_000_000L) {
        val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 15_000; readTimeout = 60_000; setRequestProperty("User-Agent", UA) }
        try {
            if (c.responseCode != 200) throw RuntimeException("HTTP ${c.responseCode}")
            destino.parentFile?.mkdirs()
            c.inputStream.use { ins -> destino.outputStream().use { out ->
                val b = ByteArray(32_768); var n: Int; var total = 0L
                while (ins.read(b).also { n = it } >= 0) { total += n; if (total > limite) throw RuntimeException("arquivo grande demais"); out.write(b, 0, n) } } }
        } finally { c.disconnect() }
    }

    /**
     * Time in milliseconds of the last fully successful atualizarDe, or 0 if there has been none.
     */
    fun ultimaVerificacao(): Long = prefs.getLong("ultima_verificacao", 0)

    /** Busca, confere e GUARDA o que for novo (como versão, sem apagar a antiga). Bytes só salvos se confiáveis. */
    @Synchronized
    fun atualizar(): Resultado {
        // Blank entries in the comma-separated list are dropped. @Synchronized locks the Modulos
        // object, so this call and moduloVivo never run at the same time.
        val bases = prefs.getString("servidores", "https://servidor.example")!!.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        var ultimo: Resultado = Resultado.Falha("Sem servidor configurado.")
        // The first Ok ends the loop. Otherwise the last Falha is returned, which is "Sem servidor
        // configurado." when the list is empty.
        for (base in bases) { ultimo = atualizarDe(base.trimEnd('/')); if (ultimo is Resultado.Ok) return ultimo }
        return ultimo
    }

    /**
     * The manifest, signature and series are saved only after every module is processed. A thrown
     * exception therefore keeps the old manifest, although new jars may already be on disk.
     * UnknownHostException is matched before IOException, its superclass.
     */
    private fun atualizarDe(base: String): Resultado = runCatching {
        val mBytes = baixarBytes("$base/manifesto.json")
        // The signature download is capped at 4,096 bytes.
        val assinatura = String(baixarBytes("$base/manifesto.sig", 4_096))
        if (!Seguranca.assinaturaConfere(mBytes, assinatura)) {
            Registro.anotar("Manifesto do servidor com assinatura INVÁLIDA: recusado")
            return@runCatching Resultado.Falha("A assinatura do servidor não confere. Nada foi alterado.")
        }
        val manifesto = lerManifesto(String(mBytes))

        // Anti-rollback
        val serieAtual = prefs.getLong("serie", 0)
        // An equal series is accepted, so fetching the same manifest again re-checks the files.
        // With a stored series of 7, series 6 is refused and 7 continues.
        if (manifesto.serie < serieAtual) {
            Registro.anotar("Manifesto mais antigo que o guardado (série ${manifesto.serie} < $serieAtual): recusado")
            return@runCatching Resultado.Falha("O servidor mandou uma versão mais antiga do que a que já tenho. Ignorei.")
        }

        val hist = historico()
        var houveMudanca = false
        manifesto.modulos.forEach { info ->
            // Módulo que pede uma casca mais nova é pulado sem baixar nada.
            if (info.minCasca > 9) {
                Registro.anotar("${info.chave} pede casca ${info.minCasca}: pulado")
                return@forEach
            }
            val destino = arquivoModulo(info.id, info.versao)
            // A present file with a matching hash is not downloaded again but is still recorded in
            // the history below.
            if (!destino.exists() || Seguranca.sha256(destino) != info.sha256) {
                // One temp path is shared by all modules. It is deleted first so a partial file
                // from an earlier failure is never hashed.
                val temp = File(raiz, "baixando.tmp").apply { delete() }
                baixarParaArquivo("$base/${info.arquivo}", temp)
                // A mismatch skips only this module. The others continue, and the manifest is
                // still saved.
                if (Seguranca.sha256(temp) != info.sha256) { temp.delete(); Registro.anotar("${info.chave}: SHA-256 não bate com o manifesto assinado, descartado"); return@forEach }
                destino.parentFile?.mkdirs(); destino.delete()
                // If the rename fails, the file is copied and the temp file deleted.
                if (!temp.renameTo(destino)) { temp.copyTo(destino, overwrite = true); temp.delete() }
                // Eviction below makes the file writable again before deleting it.
                destino.setReadOnly()
                Registro.anotar("Baixado e conferido: ${info.chave}")
                houveMudanca = true
            }
            val lista = hist.getOrPut(info.id) { mutableListOf() }
            // An existing history entry for the same version is kept rather than replaced.
            if (lista.none { it.versao == info.versao }) lista.add(info)
            lista.sortByDescending { it.versao }
            // With stored versions 6,5,4 and a new 7, the sorted list is 7,6,5,4, so 4 and its jar
            // are removed.
            while (lista.size > 3) { // guarda até 3 versões por módulo
                val velha = lista.removeAt(lista.size - 1)
                arquivoModulo(velha.id, velha.versao).apply { setWritable(true); delete() }
            }
        }
        // Limpa módulos que saíram do manifesto
        val vivos = manifesto.modulos.map { it.id }.toSet()
        // Iterates a copy of the keys because entries are removed from hist inside the loop.
        hist.keys.toList().filterNot { it in vivos }.forEach { id ->
            File(raiz, "modulos/$id").deleteRecursively(); hist.remove(id); Registro.anotar("Módulo $id removido (saiu do manifesto)"); houveMudanca = true
        }
        guardarHistorico(hist)
        File(raiz, "manifesto.json").writeBytes(mBytes)
        File(raiz, "manifesto.sig").writeText(assinatura)
        prefs.edit().putLong("serie", manifesto.serie).putLong("ultima_verificacao", System.currentTimeMillis()).apply()
        AtualizacaoCasca.depoisDeVerificar()
        // houveMudanca is true if any module was downloaded or removed.
        Resultado.Ok(houveMudanca, if (houveMudanca) "Conteúdo novo baixado." else "Tudo em dia.")
    }.getOrElse { e ->
        when (e) {
            is UnknownHostException -> { Registro.anotar("Sem internet/servidor: ${e.message}"); Resultado.Falha("Sem conexão com o servidor. Usando o que já está salvo.") }
            is IOException -> { Registro.anotar("Rede: $e"); Resultado.Falha("Não consegui falar com o servidor agora. Usando o que já está salvo.") }
            else -> { Registro.anotar("Erro ao atualizar: $e"); Resultado.Falha("Algo falhou ao atualizar (${e.javaClass.simpleName}).") }
        }
    }

    // Instâncias já carregadas, pela chave do módulo.
    private val vivos = mutableMapOf<String, Modulo>()

    /** Instância do módulo disponível com esse id, carregada em segundo plano se preciso. */
    @Synchronized
    fun moduloVivo(id: String): Pair<ModuloInfo, Modulo>? {
        // Going through disponiveis means bad versions and files with a changed hash are never
        // returned.
        val info = disponiveis().firstOrNull { it.id == id } ?: return null
        // The cache is keyed by chave, so a different version gets its own instance.
        val cache = vivos[info.chave]
        if (cache != null) return info to cache
        return runCatching {
            instanciar(info).also { vivos[info.chave] = it }
        }.onFailure {
            Registro.anotar("Falha ao carregar ${info.chave} em segundo plano: $it")
            // Marking the key bad makes the next call fall back to an older version.
            marcarRuim(info.chave)
        }.getOrNull()?.let { info to it }
    }

    fun instanciar(info: ModuloInfo): Modulo {
        val arquivo = arquivoModulo(info.id, info.versao)
        // Existence and hash are checked again right before loading, since the file may have
        // changed after disponiveis. check throws IllegalStateException.
        check(arquivo.exists()) { "arquivo do módulo sumiu" }
        check(Seguranca.sha256(arquivo) == info.sha256) { "arquivo do módulo não confere com o manifesto" }
        arquivo.setReadOnly()
        // One loader is kept per jar path. Its parent is this class's loader, so the cast to
        // Modulo below uses the same interface.
        val carregador = loaders.getOrPut(arquivo.absolutePath) {
            DexClassLoader(arquivo.absolutePath, null, null, Modulos::class.java.classLoader)
        }
        // The class is initialized here and needs a no-argument constructor.
        val classe = Class.forName(info.classe, true, carregador)
        return classe.getDeclaredConstructor().newInstance() as Modulo
    }
    private val loaders = HashMap<String, ClassLoader>()
}
