// Stand-in for an error-reporting SDK's utility class: only constructed.
package io.sentry.util

class c_2(val evaluator: Any)
