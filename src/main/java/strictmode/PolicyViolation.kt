package strictmode

/** A fragment strict-mode violation. */
class PolicyViolation(message: String) : RuntimeException(message)
