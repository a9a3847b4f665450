package layout

import java.util.function.Consumer
import window.LayoutSnapshot

/** Hands window layout snapshots to [consumer]. */
class LayoutCallbackAdapter(val consumer: Consumer<LayoutSnapshot>)
