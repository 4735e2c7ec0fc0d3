/*
 * A private suspend lambda that takes no arguments and does nothing.
 */
package io.ellarix.sdk.core

private class ConnectWithAppTokenNoArgLambda : suspend () -> Unit {
    override suspend fun invoke() {}
}
