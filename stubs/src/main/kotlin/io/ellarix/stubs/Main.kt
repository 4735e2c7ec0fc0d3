// Gateway stand-in (the real Ellarix gateway server cannot be had): command-line entry point.
package io.ellarix.stubs

/**
 * Runs a [GatewayStub] until the process ends. Each setting comes from `--name=value` in [args],
 * else from the system property `stub.name`:
 * `port` (default 8080), `tokens` (comma separated; none means any bearer token),
 * `refreshRate` (ms, default 15000), `forceRefresh` (default true),
 * `disabledTypes` and `acceptedTypes` (comma separated; left out of the app config when unset).
 */
fun main(args: Array<String>) {
    val options = args.filter { it.startsWith("--") && '=' in it }
        .associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=') }
    fun setting(name: String): String? = options[name] ?: System.getProperty("stub.$name")
    fun list(value: String): Set<String> = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    val stub = GatewayStub(
        port = setting("port")?.toInt() ?: GatewayStub.DEFAULT_PORT,
        tokens = setting("tokens")?.let(::list).orEmpty(),
        appConfig = StubAppConfig(
            refreshRate = setting("refreshRate")?.toInt() ?: StubAppConfig().refreshRate,
            forceRefresh = setting("forceRefresh")?.toBooleanStrict() ?: true,
            disabledEventTypes = setting("disabledTypes")?.let(::list),
            acceptedEventTypes = setting("acceptedTypes")?.let(::list),
        ),
    ).start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })

    val tokens = if (stub.tokens.isEmpty()) "any bearer token" else "tokens ${stub.tokens}"
    println("[gateway-stub] listening on ${stub.baseUrl} ($tokens)")
    println("[gateway-stub] session PUT answers ${stub.appConfig.toJson()}")
    println("[gateway-stub] record: GET ${stub.baseUrl}/stub/requests")
    Thread.currentThread().join()
}
