/*
 * Names a CompletableDeferred completed with a nullable value of any type.
 */
package coroutines

import kotlinx.coroutines.CompletableDeferred

typealias ValueCompleter = CompletableDeferred<Any?>
