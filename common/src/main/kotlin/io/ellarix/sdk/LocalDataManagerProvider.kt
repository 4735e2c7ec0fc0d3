/*
 * Wraps a Koin scope lookup as a plain function. Each call resolves LocalDataManager with the
 * stored qualifier and parameters, so the lookup happens at call time rather than when the
 * provider is built.
 */
package io.ellarix.sdk

import io.ellarix.sdk.core.LocalDataManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class LocalDataManagerProvider(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> LocalDataManager {
    override fun invoke(): LocalDataManager =
        scope.get<LocalDataManager>(qualifier, parameters)
}
