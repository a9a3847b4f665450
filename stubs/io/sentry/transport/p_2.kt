// Stand-in for an error-reporting SDK's transport class: only constructed.
package io.sentry.transport

class p_2
