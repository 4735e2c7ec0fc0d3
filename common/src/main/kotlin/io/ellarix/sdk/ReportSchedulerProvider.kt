/*
 * Adapts a Koin scope into a no-argument factory. Every invoke asks the scope for a
 * ReportScheduler using the held qualifier and parameter supplier, so resolution is deferred until
 * called.
 */
package io.ellarix.sdk

import io.ellarix.sdk.core.ReportScheduler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class ReportSchedulerProvider(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ReportScheduler {
    override fun invoke(): ReportScheduler =
        scope.get<ReportScheduler>(qualifier, parameters)
}
