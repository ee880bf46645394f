/*
 * Builds the single-line JSON connect request for the gateway and sorts the gateway's one-line
 * reply. Each field is checked, trimmed and escaped. A trailing newline ends the object so the
 * peer can read it as a single line. isOkLine and isErrLine then classify the reply.
 */
package ru.dalsanor.android.gateway

/** Transport-слой шлюза: TLS + JSON line handshake. */
object GatewayConnectCodec {
    const val PROTOCOL_VERSION = 1

    fun encodeConnectRequest(
        sessionId: String,
        token: String,
        host: String,
        port: Int
    ): ByteArray {
        require(sessionId.isNotBlank())
        require(token.isNotBlank())
        require(host.isNotBlank())
        // If any field is blank or the port is outside 1..65535, IllegalArgumentException is
        // thrown before any text is built.
        require(port in 1..65535)
        val json = buildString {
            append("{\"v\":")
            append(PROTOCOL_VERSION)
            append(",\"sessionId\":\"")
            append(jsonEscape(sessionId.trim()))
            append("\",\"token\":\"")
            append(jsonEscape(token.trim()))
            append("\",\"host\":\"")
            append(jsonEscape(host.trim()))
            append("\",\"port\":")
            append(port)
            // This newline ends the request. Newlines inside values are escaped, so they cannot
            // end the line early.
            append("}\n")
        }
        return json.toByteArray(Charsets.UTF_8)
    }

    fun isOkLine(line: String): Boolean = line.trim() == "OK"

    fun isErrLine(line: String): Boolean = line.trim().startsWith("ERR")

    /**
     * Escapes only backslash, quote, newline, carriage return and tab; every other character is
     * copied as it is.
     */
    private fun jsonEscape(value: String): String {
        return buildString(value.length) {
            value.forEach { ch ->
                when (ch) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> append(ch)
                }
            }
        }
    }
}
