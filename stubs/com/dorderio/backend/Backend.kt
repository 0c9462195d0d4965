/*
 * Stand-in for the app's API server, which can't be had here: a small HTTP server on this machine
 * that keeps everything in memory. It serves the calls the app makes: the remote config (from
 * config.json beside this file), email validation codes, whose mail lands in mailbox, and the
 * tickets that ask for projects to be transferred. Users are added with addUser, which gives their
 * API token. Start it with main (port 8765, the app's api_url) or in-process with start().
 */
package com.dorderio.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import org.json.JSONObject

class Backend(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    val config = JSONObject(Backend::class.java.getResource("config.json")!!.readText())

    /**
     * The last validation code mailed to each address.
     */
    val mailbox = ConcurrentHashMap<String, String>()

    private val users = ConcurrentHashMap<String, JSONObject>()
    private val codeSentAt = ConcurrentHashMap<String, Long>()
    private val transferRequesters = ConcurrentHashMap<String, String>()

    val url: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val (status, body) = try {
                    route(exchange)
                } catch (e: Exception) {
                    400 to JSONObject().put("error", e.message)
                }
                val bytes = body.toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /**
     * Keeps the user record and gives the token the app sends for that user.
     */
    fun addUser(user: JSONObject): String = UUID.randomUUID().toString().also { users[it] = user }

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
        val path = exchange.requestURI.path.trim('/')
        if (exchange.requestMethod == "GET" && path == "config") return 200 to config
        val user = users[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return 401 to JSONObject().put("error", "Not signed in")
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        return when ("${exchange.requestMethod} $path") {
            "POST user/email/code" -> sendCode(body.getString("email"))
            "POST user/email/validate" -> validate(user, body.getString("email"), body.getString("code"))
            "POST transfer/ticket" -> transfer(user, "${body.getString("source_app")}/${body.getString("source_user_id")}")
            else -> 404 to JSONObject().put("error", "No such call")
        }
    }

    /**
     * One code a minute for an address.
     */
    private fun sendCode(email: String): Pair<Int, JSONObject> {
        val now = System.currentTimeMillis()
        if (now - (codeSentAt[email] ?: 0) < 60_000) return 429 to JSONObject().put("error", "A code was sent less than a minute ago")
        codeSentAt[email] = now
        mailbox[email] = Random.nextInt(100_000, 1_000_000).toString()
        return 200 to JSONObject().put("success", true)
    }

    private fun validate(user: JSONObject, email: String, code: String): Pair<Int, JSONObject> {
        if (mailbox[email] != code) return 400 to JSONObject().put("error", "Wrong code")
        user.put("email", email).put("email_validated", true)
        return 200 to user
    }

    /**
     * A ticket per source account; asking again answers who asked first.
     */
    private fun transfer(user: JSONObject, source: String): Pair<Int, JSONObject> {
        val requester = transferRequesters.putIfAbsent(source, user.getString("id"))
            ?: return 201 to JSONObject().put("status", "created")
        return 200 to JSONObject().put("status", "requested").put("original_requester_id", requester)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend(args.firstOrNull()?.toInt() ?: 8765).start()
            println("Backend stand-in at ${backend.url}")
        }
    }
}
