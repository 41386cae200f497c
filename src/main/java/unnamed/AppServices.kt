package unnamed

import android.content.Context
import com.torvitra.pitwall.ble.BikeService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** Hands the live data on to the widgets while the link runs. */
object AppServices {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Bumped whenever a parked spot is saved. */
    val parked = MutableStateFlow(0L)

    fun bind(service: BikeService) {
        service.scope.launch {
            SourceRegistry.version.combine(LinkState.status) { v, s -> v to s }.collect { updateWidgets(service) }
        }
    }

    fun parkedChanged(context: Context) {
        parked.value++
        scope.launch { updateWidgets(context) }
    }
}
