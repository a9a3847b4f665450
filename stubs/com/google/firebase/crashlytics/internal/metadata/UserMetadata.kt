// Stand-in for the crash reporter's user metadata: b() stores a list as the current rollouts.
package com.google.firebase.crashlytics.internal.metadata

class UserMetadata {
    var rollouts: List<*> = emptyList<Any>()

    companion object {
        @JvmStatic
        fun b(metadata: UserMetadata, list: List<*>) {
            metadata.rollouts = list
        }
    }
}
