/*
 * STAND-IN for the phone: under Robolectric it does the device's part of starting the app.
 * It writes the server address (system property "servidor" or the CORINGA_SERVIDOR variable)
 * to the app's server settings, opens the app from the manifest's launcher intent, presses
 * "Procurar atualizações" when a server was given, prints the texts the home screen shows and
 * saves its picture as target/inicio.png. The README's start command runs it.
 */
package coringa.aparelho

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coringa.casca.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Aparelho {
    @get:Rule val tela = createEmptyComposeRule()

    @Test
    fun abrir() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val servidor = System.getProperty("servidor") ?: System.getenv("CORINGA_SERVIDOR")
        if (servidor != null) {
            app.getSharedPreferences("coringa", Context.MODE_PRIVATE).edit()
                .putString("servidores", servidor).putString("downloads", servidor).commit()
        }
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { cena ->
            if (servidor != null) {
                tela.onNodeWithText("Procurar atualizações").performClick()
                tela.waitUntil(30_000) { tela.onNodeWithText("Procurar atualizações").fetchSemanticsNode().config.contains(SemanticsProperties.Disabled).not() }
            }
            tela.waitForIdle()
            fun textos(n: SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::textos)
            textos(tela.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            cena.onActivity { a ->
                val v = a.window.decorView
                val imagem = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(imagem))
                File("target/inicio.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Imagem da tela inicial: target/inicio.png")
        }
    }
}
