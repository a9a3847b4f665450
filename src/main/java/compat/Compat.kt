package compat

/** Version-specific implementations that the adapter holds as its delegate. */
open class SdkImpl

open class SdkImpl29 : SdkImpl()

/**
 * SdkImpl30 extends SdkImpl29, so it is accepted wherever either is.
 */
class SdkImpl30 : SdkImpl29()

open class ViewImpl

class ViewImpl30 : ViewImpl()

class IdEvaluator(val n: Int)
