// Stand-in for an error-reporting SDK's class that the grant check takes as its delegate.
package io.sentry.android.core

import io.sentry.u0_2

class A_2(val mode: u0_2)
