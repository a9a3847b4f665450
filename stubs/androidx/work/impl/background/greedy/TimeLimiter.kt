// Stand-in for the work library's time limiter: a() stops, through the limiter's launcher, the
// work that a token started.
package androidx.work.impl.background.greedy

import androidx.work.impl.StartStopToken

class TimeLimiter(val launcher: Launcher) {
    fun interface Launcher {
        fun stopWork(token: StartStopToken)
    }

    companion object {
        @JvmStatic
        fun a(limiter: TimeLimiter, token: StartStopToken) = limiter.launcher.stopWork(token)
    }
}
