/*
 * Handles the PackageInstaller status broadcast for a shell install. When user action is pending,
 * it launches the confirmation intent carried in the broadcast. Any other non-success status is
 * logged and shown through AtualizacaoCasca.mensagem, and success is only logged.
 */
package coringa.casca

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Recebe o resultado da instalação da casca. Quando o Android pede
 * confirmação do usuário, abre a tela de confirmação que veio junto.
 */
class InstalacaoReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // Both are set up first so the context and logging are ready when this receiver is the
        // first component to run.
        Fundo.iniciar(ctx.applicationContext)
        Registro.iniciar(ctx.applicationContext)

        val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirmar = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            if (confirmar != null) {
                try {
                    // Starting an activity from a receiver's context requires NEW_TASK; a launch
                    // failure is logged, not rethrown.
                    ctx.startActivity(confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Throwable) {
                    Registro.anotar("Não abri a confirmação de instalação: $e")
                }
            }
            AtualizacaoCasca.mensagem = "Confirme a instalação na tela do Android."
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            // The installer's message is logged with the status code and repeated in the text
            // shown to the user.
            val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
            Registro.anotar("Instalação não concluída (status $status): $msg")
            AtualizacaoCasca.mensagem = "O Android não instalou ($msg)."
        } else {
            Registro.anotar("Atualização instalada")
        }
    }
}
