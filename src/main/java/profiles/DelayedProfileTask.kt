package profiles

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.profileinstaller.ProfileInstaller

object HandlerFactory {
    /**
     * Messages from this handler are asynchronous, so synchronization barriers do not hold them
     * back.
     */
    fun createAsync(looper: Looper): Handler = Handler.createAsync(looper)
}

/** Writes the app's profile on a background thread; [kind] 0 is the delayed write after start. */
class DelayedProfileTask(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        // A new thread per run keeps the write off the caller; run returns before the write ends.
        Thread { ProfileInstaller.writeProfile(context) }.start()
    }
}
