/*
 * Tests the app's own update: the announcement in the manifest, a single notification, the
 * download checked against the announced file, the handoff to the Android package installer and
 * the notes shown after an update. A ServidorTeste serves the manifest and the APK, and
 * Modulos.atualizar reads the announcement into AtualizacaoCasca. The installer's answers are
 * simulated by sending status intents through the IntentSender the shadow session kept.
 */
package coringa.casca

import android.app.NotificationManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** A casca se atualiza: aviso, download conferido, instalador do Android e as novidades. */
@RunWith(AndroidJUnit4::class)
class AtualizacaoCascaTest {
    @get:Rule val tela = createEmptyComposeRule()
    /**
     * Shadow of the package installer, read below to reach the session's status receiver.
     */
    private val instalador get() = shadowOf(app.packageManager.packageInstaller)

    @Before
    fun limpar() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // Each test starts without the install-unknown-apps permission and grants it where it
        // needs the download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // AtualizacaoCasca is an object, so its message would otherwise carry over from an earlier
        // test.
        AtualizacaoCasca.mensagem = ""
    }

    private fun anunciar(s: ServidorTeste) {
        File(s.pasta, "coringa-10.apk").writeText("apk da versão 10")
        // Announces version 10, named "1.9", with one note and coringa-10.apk as the file.
        s.iniciar(1, extra = """, "casca": {"versao": 10, "nome": "1.9", "arquivo": "coringa-10.apk", "novidades": ["Tela nova"]}""")
        assertTrue(Modulos.atualizar() is Resultado.Ok)
    }

    @Test
    fun avisaUmaVezEEntregaOApkConferidoAoInstalador() = ServidorTeste().use { s ->
        anunciar(s)
        assertEquals(10, AtualizacaoCasca.pendente?.versao)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A second check of the same announcement, after the notification is cancelled, posts
        // nothing; the user is told only once.
        assertNotNull(nm.getNotification(9001))
        assertEquals(1, nm.size())
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        Modulos.atualizar()
        assertEquals(0, nm.size())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch<MainActivity>(lancador).use {
            tela.onNodeWithText("Nova versão do app: 1.9").assertExists()
            tela.onNodeWithText("• Tela nova").assertExists()
            tela.onNodeWithText("Atualizar o app").performClick()
            // The download runs off the test thread, so the flag is polled.
            esperar { !AtualizacaoCasca.baixando }
            assertEquals("Entregando ao instalador do Android…", AtualizacaoCasca.mensagem)
            tela.waitUntil(5_000) { tela.onAllNodesWithText(AtualizacaoCasca.mensagem).fetchSemanticsNodes().isNotEmpty() }
        }
        // O IntentSender que a sessão recebeu no commit é por onde o Android responde.
        val sessao = app.packageManager.packageInstaller.allSessions.single().sessionId
        // The shadow keeps its sessions and status receiver in private fields, so they are read by
        // reflection.
        val sessoes = ReflectionHelpers.getField<Map<Int, PackageInstaller.Session>>(instalador, "sessions")
        val resposta = ReflectionHelpers.getField<IntentSender>(Shadow.extract(sessoes[sessao]), "statusReceiver")
        fun responder(status: Int, extras: Intent) {
            // Adds the status extra and idles the main looper so the receiver handles it before
            // the asserts.
            resposta.sendIntent(app, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
            ShadowLooper.idleMainLooper()
        }
        // A failure shows the installer's own message in parentheses.
        responder(PackageInstaller.STATUS_FAILURE, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sem espaço"))
        assertEquals("O Android não instalou (sem espaço).", AtualizacaoCasca.mensagem)
        // A pending user action starts the activity from EXTRA_INTENT.
        responder(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        assertEquals("Confirme a instalação na tela do Android.", AtualizacaoCasca.mensagem)
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
        // Success is only written to the log file.
        responder(PackageInstaller.STATUS_SUCCESS, Intent())
        assertTrue(registro().contains("Atualização instalada"))
    }

    @Test
    fun semPermissaoAbreAConfiguracaoEApkAlteradoNaoEInstalado() = ServidorTeste().use { s ->
        anunciar(s)
        val info = AtualizacaoCasca.pendente!!
        AtualizacaoCasca.baixarEInstalar(info)
        // Without the permission, the settings screen opens and no download starts.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertFalse(AtualizacaoCasca.baixando)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Overwriting the served APK after the announcement makes its hash differ from the
        // announced one.
        File(s.pasta, "coringa-10.apk").writeText("apk adulterado")
        AtualizacaoCasca.baixarEInstalar(info)
        esperar { !AtualizacaoCasca.baixando }
        assertEquals("O arquivo baixado não confere com o anunciado. Não instalei.", AtualizacaoCasca.mensagem)
        // A rejected download is deleted and no installer session is opened.
        assertFalse(File(app.cacheDir, "atualizacao/Coringa-10.apk").exists())
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun depoisDeAtualizarAInicialMostraAsNovidadesUmaVez() {
        // A stored seen version of 8 makes acabouDeAtualizar report an update on launch.
        prefs.edit().putInt("versao_vista", 8).commit()
        ActivityScenario.launch<MainActivity>(lancador).use {
            tela.onNodeWithText("Novidades desta versão").assertExists()
            tela.onNodeWithText("• " + AtualizacaoCasca.novidadesInstaladas().first()).assertExists()
        }
        // The first launch recorded the version, so a second launch shows no notes.
        ActivityScenario.launch<MainActivity>(lancador).use {
            tela.onNodeWithText("Novidades desta versão").assertDoesNotExist()
        }
    }
}
