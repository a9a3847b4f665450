package window

import android.graphics.Rect

/** The window's display features, such as folds and hinges, by their bounds. */
class LayoutSnapshot(val displayFeatures: List<Rect>)
