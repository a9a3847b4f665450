// Stand-in for the work library's token of one started piece of work.
package androidx.work.impl

class StartStopToken(val workSpecId: String)
