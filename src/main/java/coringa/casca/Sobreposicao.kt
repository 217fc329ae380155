/*
 * Shows a module's Compose UI in overlay windows through WindowManager, one window per "module/id"
 * key. mostrar checks the overlay permission and then, on the main thread, replaces any window
 * under that key, wires a fresh Dono into the ComposeView's view tree and adds the view. remover
 * drops a show still waiting under that key, takes the entry out of the map and posts the view
 * removal and owner teardown to the main thread.
 * The janelas map is the only record of live windows.
 */
package coringa.casca

import android.content.Context
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import java.util.concurrent.ConcurrentHashMap

/**
 * Mostra a UI Compose de um módulo numa janela de sobreposição.
 * Cada janela tem seu próprio dono (Lifecycle/ViewModel/SavedState), exigido
 * pelo Compose fora de uma Activity. As janelas são identificadas por "modulo/id".
 */
object Sobreposicao {

    /**
     * Window changes must happen on the main thread, so both mostrar and remover post their work
     * here.
     */
    private val principal = Handler(Looper.getMainLooper())
    private val app get() = Fundo.app
    private val janelas = ConcurrentHashMap<String, Pair<ComposeView, Dono>>()
    /** Shows that mostrar posted and that have not run yet; the latest one per key is kept. */
    private val pedidos = ConcurrentHashMap<String, Any>()

    /** Mostra. Devolve false se não houver permissão de sobreposição. */
    fun mostrar(
        modulo: String,
        id: String,
        largura: Int,
        altura: Int,
        conteudo: @Composable () -> Unit,
    ): Boolean {
        // Permission is checked synchronously, so the caller gets false at once; later failures
        // inside the post are only logged, and true is still returned.
        if (!Settings.canDrawOverlays(app)) {
            Registro.anotar("[$modulo] sobreposição sem permissão")
            return false
        }
        val pedido = Any().also { pedidos["$modulo/$id"] = it }
        principal.post {
            // A remover, or a newer mostrar, for this key since the post: this show is dropped.
            if (!pedidos.remove("$modulo/$id", pedido)) return@post
            try {
                // Removing first means showing the same key twice replaces the old window instead
                // of leaving it on screen.
                remover(modulo, id)
                val dono = Dono()
                val view = ComposeView(app).apply {
                    // Compose looks these three owners up in the view tree; outside an Activity
                    // nothing else supplies them.
                    setViewTreeLifecycleOwner(dono)
                    setViewTreeViewModelStoreOwner(dono)
                    setViewTreeSavedStateRegistryOwner(dono)
                    setContent(conteudo)
                }
                val params = WindowManager.LayoutParams(
                    largura, altura,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT,
                ).apply { gravity = Gravity.CENTER }
                val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm.addView(view, params)
                // The entry is stored only after addView succeeds, so a failed add leaves no key
                // behind.
                janelas["$modulo/$id"] = view to dono
            } catch (t: Throwable) {
                Registro.anotar("[$modulo] sobreposição falhou: $t")
            }
        }
        return true
    }

    fun remover(modulo: String, id: String) {
        pedidos.remove("$modulo/$id")
        // Removing from the map synchronously makes a second call for the same key do nothing.
        val par = janelas.remove("$modulo/$id") ?: return
        principal.post {
            try {
                val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm.removeView(par.first)
            } catch (_: Throwable) {
            }
            // The owner is torn down even if removeView threw.
            try { par.second.encerrar() } catch (_: Throwable) {}
        }
    }

    /**
     * A minimal owner that stays RESUMED from creation until encerrar.
     */
    private class Dono : LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {
        private val registro = LifecycleRegistry(this)
        private val loja = ViewModelStore()
        private val controle = SavedStateRegistryController.create(this)

        init {
            // Saved state must be restored while the lifecycle is still INITIALIZED, so this runs
            // before moving to RESUMED; the empty Bundle means nothing is restored.
            controle.performRestore(Bundle())
            registro.currentState = Lifecycle.State.RESUMED
        }

        override val lifecycle: Lifecycle get() = registro
        override val viewModelStore: ViewModelStore get() = loja
        override val savedStateRegistry: SavedStateRegistry get() = controle.savedStateRegistry

        fun encerrar() {
            // DESTROYED is the final state for lifecycle observers, and clearing the store clears
            // any ViewModels it holds.
            registro.currentState = Lifecycle.State.DESTROYED
            loja.clear()
        }
    }
}
