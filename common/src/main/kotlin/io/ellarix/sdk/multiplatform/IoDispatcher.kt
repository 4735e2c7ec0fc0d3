package io.ellarix.sdk.multiplatform

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * IO Dispatcher for Android - uses [Dispatchers.IO]
 */
val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
