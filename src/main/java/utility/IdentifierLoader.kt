/*
 * Reads attribution identifiers from the attribution content provider and the package manager.
 */
package utility

import android.content.Context
import android.net.Uri
import attribution.AttributionIdentifiers

object IdentifierLoader {
    private val PROVIDER = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider")

    /** Reads the attribution id and the installer package; null when neither can be read. */
    fun load(context: Context): AttributionIdentifiers? {
        // query gives null when no provider answers; then, or with an empty cursor, the id is
        // null.
        val attributionId = context.contentResolver.query(PROVIDER, arrayOf("aid"), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        @Suppress("DEPRECATION")
        val installer = context.packageManager.getInstallerPackageName(context.packageName)
        // Null only when both are missing; either one alone still yields identifiers.
        if (attributionId == null && installer == null) return null
        return AttributionIdentifiers(attributionId, installer)
    }
}
