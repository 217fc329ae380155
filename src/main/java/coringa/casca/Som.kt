package coringa.casca

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import coringa.contrato.CanalAudio
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Som da casca, para os módulos. Cada canal usa o volume do seu stream, e o volume dá
 * para mexer em porcentagem.
 */
internal object Som {

    /**
     * Resolved on every access, so it always reads the current Fundo.app.
     */
    private val app get() = Fundo.app
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Sons tocando agora, por id; um módulo pode tocar mais de um ao mesmo tempo.
    private val proximo = AtomicInteger(1)
    /**
     * Holds only players not yet released, so liberar() empties it and lets the wake lock go.
     */
    private val tocando = ConcurrentHashMap<Int, MediaPlayer>()

    // Vigília segurada enquanto houver som repetido tocando.
    @Volatile private var acordado: PowerManager.WakeLock? = null

    // --- Volume por canal -----------------------------------------------------------

    private fun stream(canal: CanalAudio): Int = when (canal) {
        CanalAudio.ALARME -> AudioManager.STREAM_ALARM
        CanalAudio.NOTIFICACAO -> AudioManager.STREAM_NOTIFICATION
        CanalAudio.TOQUE -> AudioManager.STREAM_RING
        CanalAudio.MUSICA -> AudioManager.STREAM_MUSIC
    }

    private fun atributos(canal: CanalAudio): AudioAttributes {
        val b = AudioAttributes.Builder()
        when (canal) {
            CanalAudio.ALARME -> {
                b.setUsage(AudioAttributes.USAGE_ALARM)
                b.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            }
            CanalAudio.NOTIFICACAO -> {
                b.setUsage(AudioAttributes.USAGE_NOTIFICATION)
                b.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            }
            CanalAudio.TOQUE -> {
                b.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                b.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            }
            CanalAudio.MUSICA -> {
                b.setUsage(AudioAttributes.USAGE_MEDIA)
                b.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            }
        }
        return b.build()
    }

    fun volume(c: CanalAudio): Int = runCatching {
        val s = stream(c)
        // A max of 0 would divide by zero. Any failure reads as 0. Example: level 5 of max 7 gives
        // round(71.4) = 71.
        val max = audio.getStreamMaxVolume(s).coerceAtLeast(1)
        Math.round(audio.getStreamVolume(s) * 100f / max)
    }.getOrDefault(0)

    fun definirVolume(c: CanalAudio, percent: Int) {
        runCatching {
            val s = stream(c)
            val max = audio.getStreamMaxVolume(s)
            // Percent is clamped before scaling. With max 7, 50% gives round(3.5) = 4, which
            // volume() then reads back as 57, not 50.
            val nivel = Math.round(max * percent.coerceIn(0, 100) / 100f)
            // 0 = sem a interface de volume do sistema.
            audio.setStreamVolume(s, nivel, 0)
        }.onFailure { Registro.anotar("Volume de $c não alterado (o Android recusou, geralmente por causa do Não Perturbe): $it") }
    }

    // --- Tocar e parar --------------------------------------------------------------

    private fun origemUri(moduloId: String, origem: String): Pair<String, Uri?> {
        // With no ':' the type is "", which falls to null and makes tocar() return -1. A bare
        // "padrao" fails the same way.
        val tipo = origem.substringBefore(':', "")
        val valor = origem.substringAfter(':', "")
        return when (tipo) {
            // Padrão do sistema: alarme por padrão; sem ele, o toque de chamada.
            "padrao" -> "uri" to (RingtoneManager.getDefaultUri(when (valor) {
                "toque" -> RingtoneManager.TYPE_RINGTONE
                "notificacao" -> RingtoneManager.TYPE_NOTIFICATION
                else -> RingtoneManager.TYPE_ALARM
            }) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            // Na própria pasta de dados do módulo: nome simples (resolvido dentro da pasta dele)
            // ou caminho já completo.
            "arquivo" -> {
                // Relative names resolve under filesDir/dados/<moduloId>/. Absolute paths are used
                // unchanged.
                val f = File(valor)
                "arquivo" to Uri.fromFile(if (f.isAbsolute) f else File(app.filesDir, "dados/$moduloId/$valor"))
            }
            // content:// do sistema.
            "uri" -> "uri" to Uri.parse(valor)
            // http(s)://
            "url" -> "url" to Uri.parse(valor)
            else -> "uri" to null
        }
    }

    /** Toca. Devolve um id para parar depois (ou -1 se não deu). */
    fun tocar(modulo: String, origem: String, canal: CanalAudio, repetir: Boolean, volumePercent: Int?): Int {
        volumePercent?.let { definirVolume(canal, it) }
        // The kind label is ignored here; only the Uri matters.
        val (_, uri) = origemUri(modulo, origem)
        if (uri == null) { Registro.anotar("[$modulo] som sem origem válida: $origem"); return -1 }
        // The id is taken before the player exists so the listeners and the catch block can
        // release it.
        val id = proximo.getAndIncrement()
        try {
            // In the map from the start, so a fast error or completion finds it and the catch
            // block's liberar releases it if setup throws.
            val player = MediaPlayer().also { tocando[id] = it }.apply {
                setAudioAttributes(atributos(canal))
                if (uri.scheme == "file") setDataSource(uri.path) else setDataSource(app, uri)
                isLooping = repetir
                // Playback starts only after the asynchronous prepare, so a returned id does not
                // mean sound is already audible.
                setOnPreparedListener { it.start() }
                // Looping players never complete, so a repeating sound stays until parar().
                setOnCompletionListener { liberar(id) }
                setOnErrorListener { _, what, extra ->
                    Registro.anotar("[$modulo] erro de som ($what/$extra) em $origem")
                    // Returning true marks the error handled, so MediaPlayer does not also fire
                    // completion.
                    liberar(id); true
                }
            }
            // Only repeating sounds take the wake lock. It is still released once every sound,
            // repeating or not, is gone.
            if (repetir) manterAcordado()
            player.prepareAsync()
            return id
        } catch (e: Throwable) {
            Registro.anotar("[$modulo] não consegui tocar $origem: $e")
            liberar(id)
            return -1
        }
    }

    /** Segura a vigília enquanto houver som, por um limite (não fica para sempre). */
    private fun manterAcordado() {
        runCatching {
            val a = acordado
            // A held lock is kept. A new one is made only when none exists or the last one timed
            // out.
            if (a != null && a.isHeld) return
            val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            acordado = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "coringa:som").apply {
                // 10 * 60 * 1000 = 600000 ms.
                acquire(10 * 60 * 1000L)   // no máximo 10 min; se o som acabar antes, é solta
            }
        }
    }

    private fun liberar(id: Int) {
        // remove() makes this idempotent. A second call for the same id only rechecks the wake
        // lock.
        val player = tocando.remove(id)
        if (player != null) {
            runCatching { player.stop() }
            runCatching { player.release() }
        }
        if (tocando.isEmpty()) {
            runCatching { acordado?.takeIf { it.isHeld }?.release() }
        }
    }

    /** Para um som pelo id, ou tudo se vier vazio. */
    fun parar(id: Int?) {
        // The keys are copied first because liberar() removes entries while this loops.
        if (id == null) { tocando.keys.toList().forEach(::liberar) } else liberar(id)
    }

    // --- Vibração -------------------------------------------------------------------

    private fun vibrador(): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

    fun vibrar(padrao: LongArray, repetir: Boolean) {
        runCatching {
            // Repeat index 0 loops from the first element; -1 plays once. A bad pattern throws
            // here and is only logged.
            val efeito = VibrationEffect.createWaveform(padrao, if (repetir) 0 else -1)
            vibrador().vibrate(efeito, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        }.onFailure { Registro.anotar("Vibração falhou: $it") }
    }

    fun pararVibracao() {
        // Failures are ignored silently.
        runCatching { vibrador().cancel() }
    }
}
