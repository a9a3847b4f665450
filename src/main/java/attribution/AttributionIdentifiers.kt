package attribution

/** The attribution id (null when its provider is absent) and the installer package. */
class AttributionIdentifiers(val attributionId: String?, val installerPackage: String?)
