// Stand-in for the TikTok event logger: a() hands events to the logger's queue.
package com.tiktok.appevents

class TTAppEventLogger {
    val queue = ArrayList<Any?>()

    companion object {
        @JvmStatic
        fun a(logger: TTAppEventLogger, events: List<*>) {
            synchronized(logger.queue) { logger.queue.addAll(events) }
        }
    }
}
