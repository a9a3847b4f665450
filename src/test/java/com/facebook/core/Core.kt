package com.facebook.core

/** Makes the core kit present on the test classpath, for the kits bitmask. */
class Core
