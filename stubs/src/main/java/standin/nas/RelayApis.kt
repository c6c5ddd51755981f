/*
 * Stand-in for the QuickConnect relay (see NasServer and RelayUtil): `/relay/resolve?id=..&https=..`
 * names this server's URL for its QuickConnect ID, else answers errno 4 (no such ID). Settings
 * (system properties, read per request): `nas.quickConnectId`, the ID (default `standin`);
 * `nas.relayHost`, the host the answer names (default 127.0.0.1).
 */
package standin.nas

object RelayApis {
    fun register(server: NasServer) = server.page("/relay/resolve") { exchange ->
        val params = NasServer.parse(exchange.requestURI.rawQuery)
        val https = params["https"] == "true"
        val answer = if (params["id"].equals(System.getProperty("nas.quickConnectId", "standin"), ignoreCase = true)) {
            val host = System.getProperty("nas.relayHost", "127.0.0.1")
            """{"url":"${if (https) "https" else "http"}://$host:${if (https) server.httpsPort else server.httpPort}"}"""
        } else {
            """{"errno":4}"""
        }
        server.respond(exchange, 200, "application/json", answer)
    }
}
