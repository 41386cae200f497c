package unnamed

import android.content.Context
import com.torvitra.pitwall.ble.BikeService
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** Hands the live data on to the widgets while the link runs. */
object AppServices {
    fun bind(service: BikeService) {
        service.scope.launch {
            SourceRegistry.version.combine(LinkState.status) { v, s -> v to s }.collect { update(service) }
        }
    }

    fun parkedChanged(context: Context) {
        CallRelay.scope.launch { update(context) }
    }

    private suspend fun update(context: Context) = updateWidgets(context)
}
