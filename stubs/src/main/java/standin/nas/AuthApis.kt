/*
 * Stand-in for the NAS's sign-in service (see NasServer): password sign-in with one-time codes and
 * trusted devices, code sign-in (authorize page, PKCE, Noise IK), password sign-in sealed with the
 * login encryption key (Noise IK), resume (Noise KK), suspend, logout, the sign-in types, the
 * redirect-URI check and the suggested connection. Settings (system properties, read at start):
 * `nas.webLogin` = `oauth` (default), `portal` (web login, but no OAuth on this port) or `none`
 * (a DSM 6 server); `nas.redirectUri`, the OAuth client's redirect URI (default dschat://login);
 * read per request: `nas.suggestHost`, a host name to suggest when another one was reached.
 */
package standin.nas

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsExchange
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.rfc7748.X25519

class AuthApis private constructor(private val server: NasServer) {
    private class Device(val account: String, val publicKey: ByteArray)
    private class Code(val account: String, val challenge: String, val clientId: String, val expires: Long)

    private val state = server.state
    private val mode = System.getProperty("nas.webLogin") ?: "oauth"
    private val redirectUri = System.getProperty("nas.redirectUri") ?: "dschat://login"
    private val staticKey = newKey()
    private val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    /** Devices signed in with Noise (did -> account and static key); logout forgets them. */
    private val devices = HashMap<String?, Device>()
    /** Devices trusted after a one-time code (did -> account). */
    private val trusted = HashMap<String?, String>()
    private val codes = HashMap<String, Code>()
    private val sessionDevice = HashMap<String, String>()
    /** The handshake hash of each resumed session, checked against X-SYNO-HASH. */
    private val hashes = HashMap<String, String>()

    private fun register() {
        val dsm6 = mode == "none"
        server.api(AUTH, "entry.cgi", 1, if (dsm6) 6 else 7)
        server.api("SYNO.API.Auth.Type", "entry.cgi", 1, 1)
        server.api("SYNO.API.Encryption", "entry.cgi", 1, 1)
        server.api("SYNO.API.Auth.SuggestConn", "entry.cgi", 1, 1)
        if (!dsm6) server.api("SYNO.API.Auth.RedirectURI", "entry.cgi", 1, 1)
        server.method(AUTH, "login") { login(it) }
        server.method(AUTH, "resume") { resume(it) }
        server.method(AUTH, "suspend") { end(it, false) }
        server.method(AUTH, "logout") { end(it, true) }
        server.method("SYNO.API.Auth.Type", "get") { call ->
            cookie(call, "_SSID", b64(publicKey(staticKey)))
            listOfNotNull(mapOf("type" to "passwd"), if (dsm6) null else mapOf("type" to "code"))
        }
        server.method("SYNO.API.Encryption", "getinfo") {
            mapOf("public_key" to (rsa.public as RSAPublicKey).modulus.toString(16), "cipherkey" to CIPHER,
                "ciphertoken" to TOKEN, "server_time" to now())
        }
        server.method("SYNO.API.Auth.RedirectURI", "check") { call ->
            if (mode == "portal") throw WebError(420)
            if (call.param("redirect_uri") != redirectUri) throw WebError(120)
            null
        }
        server.method("SYNO.API.Auth.SuggestConn", "get") { suggest(it) }
        server.page("/webapi/auth/authorize") { authorize(it) }
    }

    /** Password (plain, version 6; or sealed with the encryption key plus Noise IK) or code sign-in. */
    private fun login(call: WebCall): Any? {
        if (call.optParam("type") == "code") {
            val code = codes.remove(call.param("code"))
                ?.takeIf { it.expires > now() && it.clientId == call.param("session") } ?: throw WebError(400)
            if (b64(sha256(call.param("code_verifier").toByteArray())) != code.challenge) throw WebError(400)
            return noiseLogin(call, code.account, call.optParam("device_id"))
        }
        val sealed = call.optParam(CIPHER)?.let { checked { unseal(it) } }
        val param: (String) -> String? = sealed?.let { it::get } ?: call::optParam
        val user = state.user(param("account").orEmpty())?.takeIf { it.password == param("passwd") }
            ?: throw WebError(400)
        checkOtp(user, param("otp_code"), call.optParam("device_id") ?: call.cookies["did"])
        if (sealed != null) return noiseLogin(call, user.account, null)
        val did = if (user.otpSecret != null && call.optParam("enable_device_token") == "yes") {
            UUID.randomUUID().toString().also { trusted[it] = user.account; cookie(call, "did", it) }
        } else null
        return mapOf("sid" to open(call, user.account, null), "did" to did, "is_portal_port" to false)
    }

    private fun noiseLogin(call: WebCall, account: String, did: String?): Any {
        val noise = Responder(staticKey, null)
        val clientKey = checked { noise.read(unb64(call.param("ik_message"))) }
        val id = did?.takeIf { devices[it]?.account == account } ?: UUID.randomUUID().toString()
        devices[id] = Device(account, clientKey)
        cookie(call, "did", id)
        return mapOf("account" to account, "sid" to open(call, account, id), "device_id" to id,
            "ik_message" to b64(noise.write()), "is_portal_port" to false)
    }

    private fun resume(call: WebCall): Any {
        val did = call.optParam("device_id") ?: call.cookies["did"]
        val device = devices[did]?.takeIf { it.account == call.param("account") } ?: throw WebError(400)
        val noise = Responder(staticKey, device.publicKey)
        checked { noise.read(unb64(call.param("kk_message"))) }
        val reply = b64(noise.write())
        val sid = open(call, device.account, did)
        hashes[sid] = b64(noise.h)
        return mapOf("sid" to sid, "kk_message" to reply)
    }

    /** Suspend ends the session; logout also forgets its Noise device, so it cannot resume. */
    private fun end(call: WebCall, logout: Boolean): Any? {
        val sid = sid(call)
        state.sessions.remove(sid)
        hashes.remove(sid)
        val did = sessionDevice.remove(sid)
        if (logout) devices.remove(did)
        return null
    }

    private fun suggest(call: WebCall): Any {
        sid(call)
        val host = System.getProperty("nas.suggestHost")
        val reached = call.exchange.requestHeaders.getFirst("Host").orEmpty().substringBeforeLast(':')
        if (host == null || host == reached) return mapOf("need_change" to false)
        val scheme = if (call.exchange is HttpsExchange) "https" else "http"
        return mapOf("need_change" to true, "url" to "$scheme://$host:${call.exchange.localAddress.port}")
    }

    /** The signed-in session of a call; a X-SYNO-HASH header must be its resume's handshake hash. */
    private fun sid(call: WebCall): String {
        call.user()
        val sid = call.optParam("_sid") ?: call.cookies.getValue("id")
        val hash = call.exchange.requestHeaders.getFirst("X-SYNO-HASH")
        if (hash != null && hash != hashes[sid]) throw WebError(WebApi.ERR_SID_NOT_FOUND)
        return sid
    }

    private fun open(call: WebCall, account: String, did: String?): String =
        state.newSession(account, call.param("session")).also { sid ->
            cookie(call, "id", sid)
            if (did != null) sessionDevice[sid] = did
        }

    private fun checkOtp(user: NasUser, otp: String?, did: String?) {
        val secret = user.otpSecret ?: return
        if (trusted[did] == user.account) return
        if (otp == null) throw WebError(403)
        if (otp != totp(secret) && otp != totp(secret, System.currentTimeMillis() / 30000 - 1)) throw WebError(404)
    }

    /** Opens CgiEncryption's sealed parameters: RSA(AES key), AES-GCM(form text with the time). */
    private fun unseal(text: String): Map<String, String> {
        val json = JsonParser.parseString(text).asJsonObject
        val key = Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
            init(Cipher.DECRYPT_MODE, rsa.private)
            doFinal(Base64.getDecoder().decode(json["rsa"].asString))
        }
        val aes = Base64.getDecoder().decode(json["aes"].asString)
        val form = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, aes, 0, 12))
            doFinal(aes, 12, aes.size - 12)
        }
        val params = NasServer.parse(String(form))
        if (abs(now() - (params[TOKEN]?.toLongOrNull() ?: 0)) > 600) throw WebError(400)
        return params
    }

    /**
     * The authorize page: with a valid account, password (and one-time code) it redirects to the
     * redirect URI with `code` and `rs`; otherwise it shows a sign-in form.
     */
    private fun authorize(exchange: HttpExchange) {
        val p = NasServer.parse(exchange.requestURI.rawQuery) + NasServer.parse(exchange.requestBody.readBytes().decodeToString())
        val challenge = p["code_challenge"]
        if (mode != "oauth" || p["response_type"] != "code" || p["redirect_uri"] != redirectUri ||
            challenge == null || p["code_challenge_method"] != "S256") {
            return server.respond(exchange, 400, "text/plain", "invalid request")
        }
        val account = p["account"].orEmpty()
        val code = synchronized(state) {
            val user = state.user(account)?.takeIf { it.password == p["passwd"] } ?: return@synchronized null
            try {
                checkOtp(user, p["otp_code"], null)
            } catch (e: WebError) {
                return@synchronized null
            }
            val claims = JsonObject().apply {
                addProperty("aud", p["client_id"]); addProperty("challenge", challenge); addProperty("exp", now() + 600)
                addProperty("iat", now()); addProperty("iss", "standin-nas"); addProperty("sub", account)
            }
            val random = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // The code has the shape of a JWT with `alg` "none". Its third part, though, holds 16
            // random bytes instead of the empty signature that an unsecured JWT carries. Because
            // of those bytes, two codes issued in the same second with the same claims still
            // differ as keys of `codes`.
            listOf("{\"alg\":\"none\"}".toByteArray(), claims.toString().toByteArray(), random).joinToString(".") { b64(it) }
                .also { codes[it] = Code(account, challenge, p["client_id"].orEmpty(), now() + 600) }
        }
        if (code == null) {
            val esc = { s: String -> s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") }
            val hidden = (p - setOf("account", "passwd", "otp_code")).entries
                .joinToString("") { "<input type=hidden name=\"${esc(it.key)}\" value=\"${esc(it.value)}\">" }
            return server.respond(exchange, 200, "text/html", "<form method=post>$hidden<input name=account value=\"" +
                esc(account) + "\"><input name=passwd type=password><input name=otp_code><button>Sign in</button></form>")
        }
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
        exchange.responseHeaders.set("Location", "$redirectUri?code=${enc(code)}&rs=${enc(b64(publicKey(staticKey)))}" +
            (p["state"]?.let { "&state=${enc(it)}" } ?: ""))
        exchange.sendResponseHeaders(302, -1)
    }

    /** The responder of a Noise IK ([rs] unknown) or KK handshake, X25519 / ChaChaPoly / SHA-256. */
    private class Responder(private val s: ByteArray, private var rs: ByteArray?) {
        /**
         * The handshake stops after `write()` and never runs the Noise Split step, so no transport
         * cipher states are derived. Only the final handshake hash `h` is used afterwards:
         * `resume` stores it for the X-SYNO-HASH check.
         */
        var h = "Noise_${if (rs == null) "IK" else "KK"}_25519_ChaChaPoly_SHA256".toByteArray()
        private var ck = h
        private var k = ByteArray(32)
        private var n = 0L
        private var re = ByteArray(0)

        init {
            mixHash(ByteArray(0))
            rs?.let { mixHash(it) }
            mixHash(publicKey(s))
        }

        /** Reads `-> e, es, [s,] ss` and returns the initiator's static key. */
        fun read(m: ByteArray): ByteArray {
            re = m.copyOf(X25519.POINT_SIZE)
            mixHash(re)
            mixKey(dh(s, re))
            var rest = m.copyOfRange(X25519.POINT_SIZE, m.size)
            if (rs == null) {
                rs = crypt(false, rest.copyOf(48))
                rest = rest.copyOfRange(48, rest.size)
            }
            mixKey(dh(s, rs!!))
            crypt(false, rest)
            return rs!!
        }

        /** Writes `<- e, ee, se`. */
        fun write(): ByteArray {
            val e = newKey()
            mixHash(publicKey(e))
            mixKey(dh(e, re))
            mixKey(dh(e, rs!!))
            return publicKey(e) + crypt(true, ByteArray(0))
        }

        private fun mixHash(data: ByteArray) {
            h = sha256(h + data)
        }

        private fun mixKey(ikm: ByteArray) {
            val temp = hmac(ck, ikm)
            ck = hmac(temp, byteArrayOf(1))
            k = hmac(temp, ck + byteArrayOf(2))
            n = 0
        }

        private fun crypt(encrypt: Boolean, input: ByteArray): ByteArray {
            val nonce = ByteArray(12)
            for (i in 0..7) nonce[4 + i] = (n shr 8 * i).toByte()
            n++
            val cipher = ChaCha20Poly1305().apply { init(encrypt, AEADParameters(KeyParameter(k), 128, nonce, h)) }
            val out = ByteArray(cipher.getOutputSize(input.size))
            cipher.doFinal(out, cipher.processBytes(input, 0, input.size, out, 0))
            mixHash(if (encrypt) out else input)
            return out
        }
    }

    companion object {
        private const val AUTH = "SYNO.API.Auth"
        private const val CIPHER = "__cipher"
        private const val TOKEN = "__token"

        fun register(server: NasServer) = AuthApis(server).register()

        /** The TOTP code (RFC 6238: HMAC-SHA1, 30 s, 6 digits) of a Base32 secret. */
        fun totp(secret: String, step: Long = System.currentTimeMillis() / 30000): String {
            var bits = 0L
            var count = 0
            val key = java.io.ByteArrayOutputStream()
            for (c in secret.uppercase().trimEnd('=')) {
                bits = bits shl 5 or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c).toLong()
                count += 5
                if (count >= 8) {
                    count -= 8
                    key.write((bits shr count).toInt() and 255)
                }
            }
            val hash = Mac.getInstance("HmacSHA1").run {
                init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
                doFinal(ByteBuffer.allocate(8).putLong(step).array())
            }
            val offset = hash[19].toInt() and 15
            return "%06d".format((ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000)
        }

        private fun now() = System.currentTimeMillis() / 1000

        private fun <T> checked(block: () -> T): T = try {
            block()
        } catch (e: WebError) {
            throw e
        } catch (e: Exception) {
            throw WebError(400)
        }

        private fun cookie(call: WebCall, name: String, value: String) =
            call.exchange.responseHeaders.add("Set-Cookie", "$name=$value; Path=/; Max-Age=31536000; HttpOnly")

        private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        private fun unb64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
        private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
        private fun newKey() = ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(SecureRandom(), it) }
        private fun publicKey(sk: ByteArray) = ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(sk, 0, it, 0) }
        private fun dh(sk: ByteArray, pk: ByteArray) = ByteArray(X25519.POINT_SIZE).also { X25519.scalarMult(sk, 0, pk, 0, it, 0) }
    }
}
