// Stand-in for the Flutter engine's callback table: a handle is known once it is registered.
package io.flutter.view

class FlutterCallbackInformation(val callbackName: String) {
    companion object {
        /** The callbacks the engine knows, by handle. */
        @JvmField
        val registered = HashMap<Long, FlutterCallbackInformation>()

        /**
         * Flutter asks the native engine instead.
         */
        @JvmStatic
        fun lookupCallbackInformation(handle: Long): FlutterCallbackInformation? = registered[handle]
    }
}
