package coringa.casca

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.app.NotificationManager
import androidx.core.app.NotificationManagerCompat

/**
 * Permissões que o app precisa ter LIGADAS para funcionar direito.
 *
 * No Android algumas permissões não têm balão de aceitar: o usuário tem de ligar na
 * mão, numa tela de Configurações. Cada item diz se está ligada e leva direto até a
 * tela de ligar.
 */
object Permissoes {

    private val app: Context get() = Fundo.app

    data class Item(
        val chave: String,
        val nome: String,
        val ok: Boolean,
        val corrigir: () -> Unit,
    )

    // --- Verificadores (sem efeito colateral) ---

    /**
     * Notificação em tela cheia, que acende a tela e aparece sobre o bloqueio. No
     * Android 14 ela virou permissão separada. Abaixo disso, é sempre permitida.
     */
    fun podeFurarTelaBloqueio(): Boolean = runCatching {
        // Any failure while checking counts as not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .canUseFullScreenIntent()
        } else {
            true
        }
    }.getOrDefault(false)

    fun podeInstalarApps(): Boolean = app.packageManager.canRequestPackageInstalls()

    /** Se o app está fora da economia de bateria. */
    fun ignoraEconomiaBateria(): Boolean = runCatching {
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isIgnoringBatteryOptimizations(app.packageName)
    }.getOrDefault(false)

    fun podeNotificar(): Boolean =
        NotificationManagerCompat.from(app).areNotificationsEnabled()

    // --- Correções (levam até a tela certa) ---

    fun pedirFurarTelaBloqueio() {
        // Below 34 nothing opens, because the check above always reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Fundo.abrirConfiguracao(
                Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:${app.packageName}")
                )
            )
        }
    }

    fun pedirInstalarApps() {
        Fundo.abrirConfiguracao(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${app.packageName}")
            )
        )
    }

    fun pedirIgnorarEconomiaBateria() {
        Fundo.abrirConfiguracao(
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${app.packageName}")
            )
        )
    }

    /**
     * Each ok is read at call time; the list is a snapshot and does not update itself.
     */
    fun lista(): List<Item> = listOf(
        Item(
            "sobrepor", "Sobrepor outros apps", Settings.canDrawOverlays(app),
            corrigir = { Fundo.abrirConfiguracao(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${app.packageName}"))
            ) },
        ),
        Item("tela_bloqueio", "Aparecer sobre a tela de bloqueio", podeFurarTelaBloqueio()) { pedirFurarTelaBloqueio() },
        Item("instalar", "Instalar atualizações do próprio app", podeInstalarApps()) { pedirInstalarApps() },
        Item("bateria", "Ficar fora da economia de bateria", ignoraEconomiaBateria()) { pedirIgnorarEconomiaBateria() },
        Item(
            "notificacoes", "Notificações", podeNotificar(),
            corrigir = {
                Fundo.abrirConfiguracao(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, app.packageName)
                )
            }
        ),
    )

    // --- Memória do que o usuário JÁ viu ligado ---
    //
    // Só se pergunta por algo que ESTAVA ligado e foi desligado.

    private const val PREF = "permissoes_vistas"

    /** Memoriza as que estão ligadas agora. Idempotente. */
    fun memorizar() {
        val sp = app.getSharedPreferences("coringa", Context.MODE_PRIVATE)
        // The set returned by getStringSet must not be changed in place, so a copy is edited and
        // saved.
        val vistas = (sp.getStringSet(PREF, emptySet()) ?: emptySet()).toMutableSet()
        // Keys are only added, never removed, so a permission that was later turned off stays
        // remembered and shows up in perdidas.
        lista().filter { it.ok }.forEach { vistas.add(it.chave) }
        sp.edit().putStringSet(PREF, vistas).apply()
    }

    /** Permissões que o usuário já viu ligadas, mas estão desligadas agora. */
    fun perdidas(): List<Item> {
        val sp = app.getSharedPreferences("coringa", Context.MODE_PRIVATE)
        val vistas = sp.getStringSet(PREF, emptySet()) ?: emptySet()
        return lista().filter { !it.ok && it.chave in vistas }
    }

    /** Tira a chave da memória: ela deixa de aparecer em [perdidas]. */
    fun esquecer(chave: String) {
        val sp = app.getSharedPreferences("coringa", Context.MODE_PRIVATE)
        val vistas = (sp.getStringSet(PREF, emptySet()) ?: emptySet()).toMutableSet()
        // Removing a key that is not stored changes nothing.
        vistas.remove(chave)
        sp.edit().putStringSet(PREF, vistas).apply()
    }
}
