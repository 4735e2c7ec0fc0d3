/*
 * A private suspend lambda that takes a Unit value and does nothing.
 */
package io.ellarix.sdk.core

private class ConnectWithAppTokenValueLambda : suspend (Unit) -> Unit {
    override suspend fun invoke(value: Unit) {}
}
