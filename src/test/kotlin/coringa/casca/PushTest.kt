package coringa.casca

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** O que chega pelo Firebase vai ao módulo certo. */
@RunWith(AndroidJUnit4::class)
class PushTest {
    @Before
    fun iniciar() {
        FirebaseApp.initializeApp(
            app,
            FirebaseOptions.Builder().setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("AIzaSyA-TesteTesteTesteTesteTesteTeste1").setProjectId("coringa-teste")
                .setGcmSenderId("1234567890").build(),
        )
        publicar("agenda" to 1).close()
        ModuloTeste.recebidos.clear()
    }

    @After
    fun limpar() = FirebaseApp.clearInstancesForTest()

    private fun entregar(intent: Intent) = Robolectric.setupService(ServicoPush::class.java).handleIntent(intent)

    @Test
    fun aMensagemChegaAoModuloNomeadoNosDados() {
        entregar(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("modulo", "agenda").putExtra("texto", "oi"))
        esperar { ModuloTeste.recebidos.any { it.startsWith("push agenda") && "texto=oi" in it } }
    }

    @Test
    fun oTokenNovoChegaAosModulosRegistrados() {
        val fundo = FundoImpl("agenda")
        assertTrue(fundo.pushDisponivel())
        assertNull(runBlocking { fundo.registrarPush() })
        assertTrue(registro().contains("[agenda] push: não consegui o token"))
        assertTrue(prefs.getBoolean("push_ligado", false))
        entregar(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tk-1"))
        esperar { "token agenda tk-1" in ModuloTeste.recebidos }
    }
}
