package coringa.casca

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Notificações da casca e dos módulos. Cada módulo tem os seus próprios canais; o ícone
 * e a intenção de abrir são sempre os do aplicativo.
 */
object Notificacoes {

    private val app get() = Fundo.app
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    const val CANAL_SISTEMA = "coringa_sistema"
    const val CANAL_SERVICO = "coringa_servico"

    /** Canais que a casca precisa antes de qualquer módulo existir. */
    fun garantirCanaisDaCasca() {
        nm.createNotificationChannel(
            NotificationChannel(CANAL_SISTEMA, "Atualizações do app", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Aviso de nova versão do app." },
        )
        nm.createNotificationChannel(
            NotificationChannel(CANAL_SERVICO, "Tarefas em andamento", NotificationManager.IMPORTANCE_LOW)
                .apply {
                    description = "Aparece enquanto uma tarefa está rodando em segundo plano."
                    setSound(null, null)
                    enableVibration(false)
                }
        )
    }

    /**
     * Prefixing with the module keeps channels of different modules apart, e.g. module "agenda",
     * id "lembrete" gives "m_agenda_lembrete".
     */
    private fun idCanal(modulo: String, id: String) = "m_${modulo}_$id"

    /** Cria um canal de notificação do módulo. */
    fun criarCanal(modulo: String, id: String, nome: String, importancia: Int, vibrar: Boolean) {
        // An importance outside MIN..MAX coming from a module is pulled to the nearest valid
        // level.
        val imp = importancia.coerceIn(
            NotificationManager.IMPORTANCE_MIN, NotificationManager.IMPORTANCE_MAX
        )
        val canal = NotificationChannel(idCanal(modulo, id), nome, imp)
        canal.enableVibration(vibrar)
        // Once a channel exists, Android keeps its vibration setting, so calling again with
        // another value does not change it.
        nm.createNotificationChannel(canal)
    }

    /**
     * Intenção que abre o aplicativo, opcionalmente num módulo. Com `furar`, leva o
     * extra que pede para abrir acima da tela de bloqueio.
     */
    fun intencaoAbrir(modulo: String?, furar: Boolean = false): Intent =
        Intent(app, MainActivity::class.java).apply {
            action = "coringa.ABRIR"
            // SINGLE_TOP with CLEAR_TOP reuses an open MainActivity instead of stacking another
            // copy; NEW_TASK is needed because the start does not come from an activity.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            if (modulo != null) putExtra("modulo", modulo)
            if (furar) putExtra("furar", true)
        }

    /**
     * Intents that differ only in extras count as the same PendingIntent, so the request code and
     * the intent's data are what keep notifications apart; with FLAG_UPDATE_CURRENT, a repeat of
     * both overwrites the extras of the earlier one.
     */
    private fun pi(codigo: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(
            app, codigo, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /** POST_NOTIFICATIONS só existe no Android 13+; abaixo disso é concedida na instalação. */
    private fun podePostar(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Mostra uma notificação. Se o ID já existir, SUBSTITUI a anterior. */
    fun notificar(
        modulo: String, id: Int, canal: String,
        titulo: String, texto: String, furar: Boolean,
    ) {
        // Without permission, the notification is logged and dropped, not queued.
        if (!podePostar()) {
            Registro.anotar("[$modulo] sem permissão de notificação: '$titulo' não foi mostrada")
            return
        }
        val cid = idCanal(modulo, canal)
        // Channels are only created here when missing, so one the module already made keeps its
        // settings.
        if (nm.getNotificationChannel(cid) == null) {
            // Canal que o módulo não declarou: cria com o próprio id como nome.
            criarCanal(modulo, canal, canal, NotificationManager.IMPORTANCE_HIGH, true)
        }
        // The module in the data keeps equal ids from different modules on separate PendingIntents.
        val intent = intencaoAbrir(modulo, furar).setData(Uri.fromParts("coringa", "$modulo/$id", null))
        val b = NotificationCompat.Builder(app, cid)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi(id, intent))
        if (furar) {
            // O caminho do alarme: categoria alarme e, quando a permissão existe, tela
            // cheia; sem ela, a notificação ainda é mostrada.
            b.setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            if (Permissoes.podeFurarTelaBloqueio()) {
                // A separate request code, e.g. id 5 gives 1000005, keeps this PendingIntent from
                // being the same one as the content intent.
                b.setFullScreenIntent(pi(1_000_000 + id, intent), true)
            } else {
                Registro.anotar(
                    "[$modulo] sem permissão de tela cheia: a notificação aparece, " +
                        "mas não acende a tela"
                )
            }
        }
        // The module name is the tag, so equal ids from different modules do not replace each
        // other; cancelar uses the same tag.
        nm.notify(modulo, id, b.build())
    }

    /** Remove uma notificação anterior. */
    fun cancelar(modulo: String, id: Int) = nm.cancel(modulo, id)

    /** Notificação da própria casca (avisos de atualização). */
    fun sistema(id: Int, titulo: String, texto: String) {
        if (!podePostar()) return
        // Recreated on every call, so the channel exists even if this runs before any startup
        // setup.
        garantirCanaisDaCasca()
        val n = NotificationCompat.Builder(app, CANAL_SISTEMA)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi(id, intencaoAbrir(null)))
            .build()
        // No tag here, so these ids never replace module notifications, which always carry one.
        nm.notify(id, n)
    }
}
