// Stand-in for the Flutter engine's method channel: a named channel over a messenger.
package io.flutter.plugin.common

class MethodChannel(val messenger: Any, val name: String)
