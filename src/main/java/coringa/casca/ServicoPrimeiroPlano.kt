/*
 * Runs module tasks inside an Android foreground service. Each start intent builds a notification,
 * promotes the service to the foreground with a type mapped from TipoServico, and then launches
 * the module's ExecutorTarefa in Fundo.escopo. Running jobs are tracked in Servico.trabalhos under
 * the key "module:task", which blocks duplicate starts and lets ACAO_PARAR, onTimeout and
 * onDestroy cancel everything. When the last job ends, its finally block drops the notification
 * and stops the service. startForeground comes before the launch, so the service is already in the
 * foreground when work begins.
 */
package coringa.casca

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import coringa.contrato.ExecutorTarefa
import coringa.contrato.TipoServico
import java.util.concurrent.CancellationException
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Hospedeiro genérico dos serviços em primeiro plano dos módulos.
 *
 * Intenções:
 *  - ACAO_INICIAR (extras: modulo, tipo, tarefa, titulo, texto, dados): sobe em
 *    primeiro plano com o tipo declarado e roda a tarefa do módulo
 *    (ExecutorTarefa) no escopo da casca.
 *  - ACAO_PARAR: cancela todos os trabalhos e encerra o serviço.
 *
 * Sempre devolve START_NOT_STICKY.
 */
class ServicoPrimeiroPlano : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    private fun tipoAndroid(t: TipoServico): Int {
        // Below Q there are no foreground service types, so 0 is returned; onStartCommand passes a
        // type only on Q and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
        return when (t) {
            TipoServico.DADOS -> ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            TipoServico.MIDIA -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            TipoServico.LOCALIZACAO -> ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            TipoServico.MICROFONE -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            // SPECIAL_USE is used only from API 34; older versions fall back to the data sync
            // type.
            TipoServico.ESPECIAL -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        }
    }

    private fun notificacao(titulo: String, texto: String, modulo: String): Notification {
        Notificacoes.garantirCanaisDaCasca()
        // Tapping "Parar" sends ACAO_PARAR to this same service, so it enters the first branch of
        // onStartCommand; FLAG_UPDATE_CURRENT refreshes an existing intent with the same request
        // code.
        val parar = PendingIntent.getService(
            this, 1,
            Intent(this, ServicoPrimeiroPlano::class.java).setAction(ACAO_PARAR),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val abrir = PendingIntent.getActivity(
            this, 2,
            Notificacoes.intencaoAbrir(modulo),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Blank title or text fall back to fixed default strings; the channel id is used right
        // after garantirCanaisDaCasca runs.
        return NotificationCompat.Builder(this, Notificacoes.CANAL_SERVICO)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(titulo.ifBlank { "Coringa em segundo plano" })
            .setContentText(texto.ifBlank { "Uma tarefa está em andamento." })
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(abrir)
            .addAction(0, "Parar", parar)
            .build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACAO_PARAR) {
            // cancel only requests cancellation, and each job's finally still runs and removes its
            // own key, while clear empties the map at once.
            for (t in Servico.trabalhos.values) t.cancel()
            Servico.trabalhos.clear()
            stopForegroundCompat()
            stopSelf()
            return START_NOT_STICKY
        }
        // A null intent carries no task to run, so the service just stops.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        val modulo = intent.getStringExtra("modulo") ?: ""
        // A missing or blank task name becomes "padrao", so module "m" with no task gets the key
        // "m:padrao".
        val tarefa = intent.getStringExtra("tarefa")?.ifBlank { "padrao" } ?: "padrao"
        // An absent or unknown type name makes valueOf throw, and runCatching turns that into
        // DADOS.
        val tipo = runCatching {
            TipoServico.valueOf(intent.getStringExtra("tipo") ?: "")
        }.getOrDefault(TipoServico.DADOS)

        // Only string values are kept; a key holding any other type maps to "".
        val dados = intent.getBundleExtra("dados")?.let { b ->
            b.keySet().associateWith { b.getString(it) ?: "" }
        } ?: emptyMap()

        // Sobe em primeiro plano antes de iniciar a tarefa.
        try {
            val n = notificacao(
                intent.getStringExtra("titulo") ?: "",
                intent.getStringExtra("texto") ?: "",
                modulo,
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID_NOTIF, n, tipoAndroid(tipo))
            } else {
                startForeground(ID_NOTIF, n)
            }
        } catch (t: Throwable) {
            // If promotion throws, the service stops before any task is launched.
            Registro.anotar("[$modulo] startForeground falhou ($tipo): $t")
            stopSelf()
            return START_NOT_STICKY
        }

        val chave = "$modulo:$tarefa"
        // A second start for the same key is ignored, but the notification was already re-posted
        // above with this intent's title and text.
        if (Servico.trabalhos.containsKey(chave)) {
            Registro.anotar("[$modulo] tarefa '$tarefa' já está rodando")
            return START_NOT_STICKY
        }

        val trabalho = Fundo.escopo.launch {
            try {
                // If the lookup returns null or its second component is not an ExecutorTarefa, the
                // job logs and ends, and the finally block still runs.
                val m = Modulos.moduloVivo(modulo) ?: run {
                    Registro.anotar("[$modulo] não existe ou não executa tarefas (ExecutorTarefa)")
                    return@launch
                }
                val exec = m.second as? ExecutorTarefa ?: run {
                    Registro.anotar("[$modulo] não existe ou não executa tarefas (ExecutorTarefa)")
                    return@launch
                }
                Registro.anotar("[$modulo] tarefa '$tarefa' começou")
                exec.executar(FundoImpl(modulo), tarefa, dados)
                Registro.anotar("[$modulo] tarefa '$tarefa' terminou")
            } catch (e: CancellationException) {
                // Cancellation from ACAO_PARAR, onTimeout or onDestroy lands here and is logged as
                // a stop, not a failure.
                Registro.anotar("[$modulo] tarefa '$tarefa' parada")
            } catch (t: Throwable) {
                Registro.anotar("[$modulo] tarefa '$tarefa' falhou: $t")
            } finally {
                // Every ending path removes its key, unless a newer job for it took the entry; once
                // none remain, the service leaves the foreground and stops itself.
                Servico.trabalhos.remove(chave, coroutineContext.job)
                if (Servico.trabalhos.isEmpty()) {
                    stopForegroundCompat()
                    stopSelf()
                }
            }
        }
        // The job is registered after launch returns, under the same key that its finally block
        // removes.
        Servico.trabalhos[chave] = trabalho
        return START_NOT_STICKY
    }

    /** O Android avisou que o limite de tempo do serviço acabou: para todas as tarefas. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Registro.anotar(
            "serviço em primeiro plano atingiu o limite de tempo do Android " +
                "(tipo $fgsType): parando as tarefas",
        )
        // Same teardown as ACAO_PARAR: cancel every job, empty the map, drop the notification and
        // stop.
        for (t in Servico.trabalhos.values) t.cancel()
        Servico.trabalhos.clear()
        stopForegroundCompat()
        stopSelf()
    }

    private fun stopForegroundCompat() {
        try {
            // STOP_FOREGROUND_REMOVE also removes the notification; any exception is swallowed so
            // teardown continues.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Throwable) {
        }
    }

    override fun onDestroy() {
        // Jobs run in Fundo.escopo rather than a service-bound scope, so they are cancelled
        // explicitly here.
        for (t in Servico.trabalhos.values) t.cancel()
        Servico.trabalhos.clear()
        super.onDestroy()
    }

    companion object {
        const val ACAO_INICIAR = "coringa.servico.INICIAR"
        const val ACAO_PARAR = "coringa.servico.PARAR"
        /**
         * Every task shares this id, so one notification stands for the service however many jobs
         * run.
         */
        const val ID_NOTIF = 7001
    }
}
