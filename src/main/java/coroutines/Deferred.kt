package coroutines

import kotlinx.coroutines.CompletableDeferred

typealias ValueCompleter = CompletableDeferred<Any?>

typealias DeferredValue = CompletableDeferred<Any?>
