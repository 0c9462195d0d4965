/*
 * Stand-in for the app's API server, which can't be had here: a small HTTP server on this machine
 * that keeps everything in memory. It serves the calls the app makes: the config (from config.json
 * beside this file), industries (industries.json), design sizes (sizes.json), accounts (temporary
 * ones, registration with a mailed code, tokens, password reset; the mail lands in mailbox), credit
 * and referral status, the tickets that ask for projects to be transferred, and payments with
 * credits (card payments through Stripe are refused: there are none here), translations of
 * what the JDK's locale data can translate (month, weekday and language names), the brand kits
 * of users and companies (the items of each kind, listed a page at a time, searched by name, added,
 * changed, moved into folders and removed), and digital cards
 * made from the user's profile (kept in cards), the Google fonts the font picker offers (fonts.json),
 * the files the app uploads (kept in uploads, served back at the url the upload answers), the stock
 * stickers and shapes (elements, searched by name and fields), the listings (MLS) and the AI
 * writer's texts (made from the prompt, a credit each). Users are also added
 * with addUser, which gives their API token; a test may hold the answers to a call (held) to see
 * the app while it waits. Start it with main (port 8765, the app's api_url) or in-process with start().
 */
package com.dorderio.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.DateFormatSymbols
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class Backend(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    val config = JSONObject(data("config.json"))
    private val industries = JSONObject(data("industries.json"))
    private val sizes = JSONObject(data("sizes.json"))

    // Pickers: the Google fonts (fonts.json beside this file) and the files uploaded, by id.
    private val googleFonts = org.json.JSONArray(data("fonts.json"))
    val uploads = ConcurrentHashMap<String, ByteArray>()
    // Media source picker (issue 11): who uploaded each file, for the list of previous uploads.
    val uploadOwners = ConcurrentHashMap<String, String>()

    /**
     * The last code or password-reset link mailed to each address.
     */
    val mailbox = ConcurrentHashMap<String, String>()
    private val passwords = ConcurrentHashMap<String, String>()

    private val users = ConcurrentHashMap<String, JSONObject>()
    private val codeSentAt = ConcurrentHashMap<String, Long>()
    private val transferRequesters = ConcurrentHashMap<String, String>()

    /**
     * The brand kit items of each kit ("user/<id>" or "companies/<id>"), as the app posted them.
     */
    private val brandKits = ConcurrentHashMap<String, MutableList<JSONObject>>()

    private var lastBrandKitId = 0L

    /**
     * The digital cards made, by id.
     */
    val cards = ConcurrentHashMap<String, JSONObject>()

    /**
     * The Stripe setup intents created for card payments, by id (issue 12).
     */
    private val setupIntents = ConcurrentHashMap<String, JSONObject>()

    /**
     * What a user may change of the profile (issue 12); the plan and credits are the server's.
     */
    private val profileFields = listOf("name", "username", "profile_picture", "language", "country", "job_title", "phone", "website")

    val url: String get() = "http://localhost:${server.address.port}/"

    // Pull-out pickers: the stock elements (by kind: "stickers", "shapes"), as tests and the start
    // command put them, and the AI texts reported as bad.
    val elements = ConcurrentHashMap<String, MutableList<JSONObject>>()
    val aiReports = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()

    /**
     * The listings (MLS) by id, as tests put them.
     */
    val listings = ConcurrentHashMap<String, JSONObject>()

    // Pull-out pickers, stock licences: the licence ids each user paid for (payment/credits with
    // the ids in items), and the ids licensed, whose files are then served at licensed/<id>.
    private val paidLicenses = ConcurrentHashMap<String, MutableSet<String>>()
    val licensed: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Calls ("POST cards") whose answers wait until their latch is counted down: a test holds an
     * answer there to see the app while it waits for it.
     */
    val held = ConcurrentHashMap<String, java.util.concurrent.CountDownLatch>()

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val (status, body) = try {
                    route(exchange)
                } catch (e: Exception) {
                    400 to JSONObject().put("error", e.message)
                }
                val bytes = body as? ByteArray ?: body.toString().toByteArray()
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

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val call = "${exchange.requestMethod} ${exchange.requestURI.path.trim('/')}"
        held[call]?.await()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        // Pickers: a file is uploaded as it is (its name in the query), and served back at the url given.
        if (call.startsWith("GET uploads/")) return uploads[call.substringAfter("uploads/")]?.let { 200 to it } ?: (404 to JSONObject().put("error", "No such file"))
        // Media source picker (issue 11): the caller's earlier uploads ("this"); no other platform's photos are kept here.
        if (call == "GET uploads") {
            val own = if (exchange.requestURI.query == "source=this") uploadOwners.filterValues { it == token }.keys else emptySet()
            return 200 to JSONArray(own.map { JSONObject().put("url", "${url}uploads/$it").put("name", it.substringAfter('/')) })
        }
        if (call == "POST uploads") {
            if (users[token] == null) return 401 to JSONObject().put("error", "Not signed in")
            val name = exchange.requestURI.query?.substringAfter("name=")?.let { java.net.URLDecoder.decode(it, "utf-8") } ?: "file"
            val path = "${UUID.randomUUID()}/$name"
            uploads[path] = exchange.requestBody.readBytes()
            uploadOwners[path] = token!!
            return 201 to JSONObject().put("url", "${url}uploads/$path").put("name", name)
        }
        // Pull-out pickers: a licensed file is there once licensed
        if (call.startsWith("GET licensed/")) return if (call.substringAfter("licensed/") in licensed) 200 to JSONObject().put("license_id", call.substringAfter("licensed/")) else 404 to JSONObject().put("error", "Not licensed")
        val text = exchange.requestBody.readBytes().decodeToString()
        // a form (issue 12's notifications) is read as an object of its fields
        val body = if (exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded"))
            JSONObject(text.split('&').filter { '=' in it }.associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") })
        else JSONObject(text.ifBlank { "{}" })
        when (call) {
            "GET config" -> return 200 to config
            "GET sizes" -> return 200 to sizes
            "GET fonts/google" -> return 200 to googleFonts
            "GET industries" -> return 200 to industries.getJSONArray(exchange.requestURI.query?.substringAfter("lang=") ?: "en")
            "POST user/anonymous" -> return account(addUser(JSONObject().put("id", UUID.randomUUID().toString()).put("temporary", true).put("plan", "free")))
            "POST user/register" -> return register(token, body.getString("email"), body.getString("code"), body.getString("password"))
            "POST user/password/reset" -> return sendMail(body.getString("email")) { "${url}password/reset?token=${UUID.randomUUID()}" }
        }
        val user = users[token] ?: return 401 to JSONObject().put("error", "Not signed in")
        // payments (issue 12): the cards the user saved with the Stripe account of the product
        Regex("GET payment/gateway/stripe/([a-z-]+)/customer/info").matchEntire(call)?.let {
            return 200 to (user.optJSONObject("stripe_customer") ?: JSONObject().put("cards", org.json.JSONArray()))
        }
        // Pull-out pickers: licences are paid with credits, then licensed
        if (call == "POST payment/credits" && body.has("items")) return payWithCredits(user, body.getInt("credits")).also {
            if (it.first == 200) paidLicenses.getOrPut(user.getString("id")) { ConcurrentHashMap.newKeySet() }.addAll(body.getJSONArray("items").let { ja -> (0 until ja.length()).map(ja::getString) })
        }
        if (call == "POST licenses") return license(user, body)
        if ("brand-kit/" in call) return brandKit(user, exchange.requestMethod, exchange.requestURI.path.trim('/'), exchange.requestURI.rawQuery, body)
        return when (call) {
            "POST user/token" -> 200 to JSONObject().put("token", addUser(users.remove(token)!!))
            "GET user/credit" -> 200 to JSONObject().put("credits", user.optInt("credits"))
            "GET business/user-referral/status" -> 200 to JSONObject().put("value", user.optInt("referrals_left", config.getJSONObject("referral").getInt("links_per_month")))
            "POST user/email/code" -> sendMail(body.getString("email")) { Random.nextInt(100_000, 1_000_000).toString() }
            "POST user/email/validate" -> validate(user, body.getString("email"), body.getString("code"))
            "POST transfer/ticket" -> transfer(user, "${body.getString("source_app")}/${body.getString("source_user_id")}")
            "POST ai/translate" -> translate(body.getString("text"), body.getString("language"))
            "POST payment/credits" -> payWithCredits(user, body.getInt("credits"))
            "POST cards" -> createCard(user, body.getString("color"))
            // video creator
            "POST ai/video-script" -> videoScript(body.getString("prompt"))
            // Pull-out pickers
            "GET api/search/stickers", "GET api/search/shapes" -> 200 to searchElements(call.substringAfterLast('/'), exchange.requestURI.query)
            "POST ai/text" -> generateText(user, body.optString("prompt"))
            "GET mls/listings" -> 200 to org.json.JSONArray(exchange.requestURI.query.orEmpty().substringAfter("ids=").split(',').mapNotNull { listings[it] })
            "POST ai/report" -> 200 to JSONObject().put("id", aiReports.size + 1).also { aiReports.add(body) }
            "POST payment/gateway/stripe/confirm" -> 402 to JSONObject().put("message", "Card payments are not available")
            // payments and account (issue 12)
            "GET user" -> 200 to user
            "PATCH user" -> 200 to user.apply { profileFields.filter(body::has).forEach { put(it, body.get(it)) } }
            "POST payment/gateway/stripe/setup-intent" -> setupIntent(body)
            "POST payment/gateway/stripe/charge" -> 402 to JSONObject().put("message", "Card payments are not available")
            "POST inkive/notifedviewed" -> 200 to JSONObject().put("success", true).put("viewed", user.put("notifications_viewed",
                JSONObject().put("time", body.getLong("notification_time")).put("count", body.getInt("notification_howmany"))).getJSONObject("notifications_viewed"))
            "POST business/user-referral/share" -> referralShared(user)
            else -> 404 to JSONObject().put("error", "No such call")
        }
    }

    /**
     * Makes the user's card from the profile: the name, the job title, the company, the contact
     * fields and the images; 422 when the profile has no name to put on it, 402 for a second card
     * without a paid plan.
     */
    private fun createCard(user: JSONObject, color: String): Pair<Int, JSONObject> {
        val name = user.optString("name").ifBlank { return 422 to JSONObject().put("error", "Add your name to your profile to make a card") }
        if (user.optString("plan") in setOf("", "free", "trial") && cards.values.any { it.getString("user_id") == user.optString("id") })
            return 402 to JSONObject().put("error", "A second card needs a paid plan")
        val id = UUID.randomUUID().toString()
        val fields = JSONObject().put("job_title", user.optString("job_title")).put("company", user.optJSONObject("company")?.optString("name").orEmpty())
            .put("email", user.optString("email")).put("phone", user.optString("phone")).put("website", user.optString("website"))
        val card = JSONObject().put("id", id).put("user_id", user.optString("id")).put("url", "${url}cards/$id").put("name", name).put("color", color).put("fields", fields)
            .put("cover_url", user.optString("cover_url")).put("photo_url", user.optString("photo_url")).put("logo_url", user.optString("logo_url"))
        cards[id] = card
        return 201 to card
    }

    private fun account(token: String) = 200 to JSONObject().put("token", token).put("user", users[token])

    /**
     * Makes the account of a temporary user, or a new one, permanent under the mailed code's address.
     */
    private fun register(token: String?, email: String, code: String, password: String): Pair<Int, JSONObject> {
        if (mailbox[email] != code) return 400 to JSONObject().put("error", "Wrong code")
        if (users.values.any { it.optString("email") == email && !it.optBoolean("temporary") })
            return 409 to JSONObject().put("error", "An account with this email exists")
        val user = users.remove(token)?.takeIf { it.optBoolean("temporary") } ?: JSONObject().put("id", UUID.randomUUID().toString()).put("plan", "free")
        passwords[email] = password
        return account(addUser(user.put("email", email).put("email_validated", true).put("temporary", false)))
    }

    /**
     * One mail a minute for an address.
     */
    private fun sendMail(email: String, mail: () -> String): Pair<Int, JSONObject> {
        val now = System.currentTimeMillis()
        if (now - (codeSentAt[email] ?: 0) < 60_000) return 429 to JSONObject().put("error", "A mail was sent less than a minute ago")
        codeSentAt[email] = now
        mailbox[email] = mail()
        return 200 to JSONObject().put("success", true)
    }

    private fun validate(user: JSONObject, email: String, code: String): Pair<Int, JSONObject> {
        if (mailbox[email] != code) return 400 to JSONObject().put("error", "Wrong code")
        user.put("email", email).put("email_validated", true)
        return 200 to user
    }


    /**
     * A referral link the user shared (issue 12): one of the month's links is used and the user
     * earns the referral's AI credits; 429 once the month's links are used up.
     */
    private fun referralShared(user: JSONObject): Pair<Int, JSONObject> {
        val referral = config.getJSONObject("referral")
        val left = user.optInt("referrals_left", referral.getInt("links_per_month"))
        if (left < 1) return 429 to JSONObject().put("message", "Monthly limit reached")
        user.put("referrals_left", left - 1).put("ai_credits", user.optInt("ai_credits") + referral.getInt("ai_credits_per_referral"))
        return 200 to JSONObject().put("ai_credits", user.getInt("ai_credits")).put("value", left - 1)
    }

    /**
     * A Stripe setup intent for a card payment of the product: kept, so that its confirmation (which
     * is refused here) names it.
     */
    private fun setupIntent(body: JSONObject): Pair<Int, JSONObject> {
        if (body.optDouble("amount", 0.0) <= 0.0 || body.optString("product").isEmpty()) return 422 to JSONObject().put("error", "A product and an amount are needed")
        val id = "seti_${UUID.randomUUID().toString().replace("-", "")}"
        setupIntents[id] = body
        return 200 to JSONObject().put("id", id).put("client_secret", "${id}_secret")
    }

    /**
     * Spends the user's credits on the product; 402 when they don't cover it.
     */
    private fun payWithCredits(user: JSONObject, credits: Int): Pair<Int, JSONObject> {
        if (credits <= 0 || user.optInt("credits") < credits) return 402 to JSONObject().put("message", "Not enough credits")
        user.put("credits", user.optInt("credits") - credits)
        return 200 to JSONObject().put("success", true).put("credits", user.getInt("credits"))
    }

    /**
     * A ticket per source account; asking again answers who asked first.
     */
    private fun transfer(user: JSONObject, source: String): Pair<Int, JSONObject> {
        val requester = transferRequesters.putIfAbsent(source, user.getString("id"))
            ?: return 201 to JSONObject().put("status", "created")
        return 200 to JSONObject().put("status", "requested").put("original_requester_id", requester)
    }

    /**
     * A video script from the prompt without an AI: the brief the prompt quotes, opened and closed
     * as a speaker would; 422 for a prompt with no brief.
     */
    private fun videoScript(prompt: String): Pair<Int, JSONObject> {
        val brief = Regex("brief or topic: \"(.*?)\"").find(prompt)?.groupValues?.get(1)?.trim().orEmpty()
        if (brief.isEmpty()) return 422 to JSONObject().put("error", "The prompt has no brief")
        val name = Regex("The user's name is (.*?)\\.").find(prompt)?.groupValues?.get(1)
        val text = listOfNotNull(name?.let { "Hi, I'm $it." } ?: "Hi there.", "Today I want to talk about $brief.", "Thanks for watching!")
        return 200 to JSONObject().put("text", text.joinToString(" "))
    }

    /**
     * What can be translated here without an AI: the words the JDK's locale data has in every
     * language (month and weekday names, language names), from English into the language; other
     * words stay as they are. 422 for a language that is no ISO 639 code.
     */
    private fun translate(text: String, language: String): Pair<Int, JSONObject> {
        if (language !in Locale.getISOLanguages()) return 422 to JSONObject().put("error", "Unknown language $language")
        val to = Locale(language)
        val words = HashMap<String, String>()
        fun add(from: Array<String>, into: Array<String>) = from.indices.filter { from[it].isNotEmpty() }.forEach { words[from[it].lowercase()] = into[it] }
        val english = DateFormatSymbols(Locale.ENGLISH)
        val target = DateFormatSymbols(to)
        add(english.months, target.months)
        add(english.weekdays, target.weekdays)
        Locale.getISOLanguages().forEach { words[Locale(it).getDisplayLanguage(Locale.ENGLISH).lowercase()] = Locale(it).getDisplayLanguage(to) }
        val translated = Regex("\\p{L}+").replace(text) { words[it.value.lowercase()] ?: it.value }
        return 200 to JSONObject().put("text", translated).put("language", language)
    }

    /**
     * The elements of the kind whose name holds every word of the search and whose fields match
     * each where[field]=value condition, under "data".
     */
    private fun searchElements(kind: String, query: String?): JSONObject {
        val params = query.orEmpty().split('&').filter { '=' in it }.map { it.substringBefore('=') to it.substringAfter('=') }
        val words = params.firstOrNull { it.first == "search" }?.second.orEmpty().lowercase().split(' ').filter { it.isNotEmpty() }
        val conditions = params.filter { it.first.startsWith("where[") }.map { it.first.removePrefix("where[").removeSuffix("]") to it.second }
        val found = elements[kind].orEmpty().filter { jo ->
            words.all { it in jo.optString("name").lowercase() } && conditions.all { (field, value) -> jo.opt(field)?.toString() == value }
        }
        return JSONObject().put("data", org.json.JSONArray(found)).put("total", found.size)
    }

    /**
     * Writes a text for the prompt, spending one of the user's AI credits (402 without any): a
     * translation request gives its text with the words translate knows put into English; a
     * request to rewrite a message gives the message shortened or in capitals as asked; any other
     * prompt gives a line made of it. 422 for an empty prompt.
     */
    private fun generateText(user: JSONObject, prompt: String): Pair<Int, JSONObject> {
        if (prompt.isBlank()) return 422 to JSONObject().put("error", "Nothing to write about")
        val credits = user.optInt("ai_credits")
        if (credits <= 0) return 402 to JSONObject().put("error", "No AI credits left")
        user.put("ai_credits", credits - 1)
        val text = when {
            prompt.startsWith("Translate the following text to English") -> prompt.substringAfter('\n').trim()
            // a rewrite (the referral's message) is the message in one line, at most 250 characters
            prompt.startsWith("Rewrite the following") -> prompt.substringAfter('\n').trim().replace(Regex("\\s+"), " ").let { if (it.length > 250) it.take(250).substringBeforeLast(' ') else it }
            prompt.startsWith("For the following message,") -> {
                val message = prompt.substringAfter('\n').trim()
                val ask = prompt.substringBefore('\n').lowercase()
                when {
                    "short" in ask -> message.split(' ').take((message.split(' ').size + 1) / 2).joinToString(" ")
                    "capital" in ask || "loud" in ask -> message.uppercase()
                    else -> message
                }
            }
            else -> prompt.trim().trimEnd('.', '!', '?').replaceFirstChar { it.uppercase() } + ": made for you."
        }
        return 200 to JSONObject().put("message", text)
    }

    /**
     * Licenses the paid items (licence ids in items) into the user's or company's kit (context):
     * each becomes an image of the kit whose url is its licensed file; 402 for an item not paid for.
     */
    private fun license(user: JSONObject, body: JSONObject): Pair<Int, JSONObject> {
        val ids = body.getJSONArray("items").let { ja -> (0 until ja.length()).map(ja::getString) }
        val unpaid = ids.filter { it !in paidLicenses[user.getString("id")].orEmpty() }
        if (ids.isEmpty() || unpaid.isNotEmpty()) return 402 to JSONObject().put("message", "Not paid: $unpaid")
        val company = user.optJSONObject("company")?.takeIf { body.optString("context") == "company" }
        val items = brandKits.getOrPut(company?.let { "companies/${it.get("id")}" } ?: "user/${user.getString("id")}") { mutableListOf() }
        val licenses = JSONObject()
        synchronized(items) {
            ids.forEach { id ->
                licensed.add(id)
                val asset = JSONObject().put("id", ++lastBrandKitId).put("type", "IMAGE").put("order", items.size + 1)
                    .put("data", JSONObject().put("name", id).put("url", "${url}licensed/$id").put("thumb_url", "${url}licensed/$id").put("license_id", id).put("purchase_url", "${url}licensed/$id"))
                items.add(asset)
                licenses.put(id, org.json.JSONArray().put(asset))
            }
        }
        return 200 to JSONObject().put("licenses", licenses)
    }

    /**
     * The brand kit calls: `[companies/<id>/]brand-kit/<type>s[/<item id>]` and
     * `…/brand-kit/folders/<folder id>/resources`. A list holds the kit's items of the type at its
     * root, highest order first, a page (limit, first) at a time, filtered by the words of q; a
     * folder's resources are every item in it, folders included. A PATCH with folder_id -1 moves the
     * item to the root. A DELETE answers 204, with no body.
     */
    private fun brandKit(user: JSONObject, method: String, path: String, query: String?, body: JSONObject): Pair<Int, Any> {
        val kitPath = path.substringBefore("brand-kit/").trim('/').ifEmpty { "user/${user.getString("id")}" }
        val items = brandKits.getOrPut(kitPath) { mutableListOf() }
        val parts = path.substringAfter("brand-kit/").split('/')
        val type = parts[0].removeSuffix("s").uppercase()
        val params = query.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "utf-8") }
        synchronized(items) {
            val item = parts.getOrNull(1)?.toLongOrNull()?.let { id -> items.firstOrNull { it.getLong("id") == id } }
            return when {
                parts.size == 3 && parts[2] == "resources" && method == "GET" ->
                    200 to org.json.JSONArray(items.filter { it.optLong("folder_id") == parts[1].toLong() }.sortedByDescending { it.optInt("order") })
                parts.size == 1 && method == "GET" -> {
                    val words = params["q"].orEmpty().lowercase().split(' ').filter { it.isNotEmpty() }
                    val found = items.filter { it.optString("type") == type && it.optLong("folder_id") <= 0L }
                        .filter { jo -> words.all { it in jo.optJSONObject("data")?.optString("name").orEmpty().lowercase() } }
                        .sortedByDescending { it.optInt("order") }
                    val first = params["first"]?.toInt() ?: 0
                    val limit = params["limit"]?.toInt() ?: found.size
                    200 to org.json.JSONArray(found.drop(first).take(limit))
                }
                parts.size == 1 && method == "POST" -> {
                    if (body.optString("type").uppercase() != type) return 400 to JSONObject().put("error", "The item is no ${type.lowercase()}")
                    val new = JSONObject(body.toString()).put("id", ++lastBrandKitId)
                    if (!new.has("order")) new.put("order", (items.maxOfOrNull { it.optInt("order") } ?: 0) + 1)
                    items.add(new)
                    201 to new
                }
                item == null -> 404 to JSONObject().put("error", "No such item")
                method == "PATCH" || method == "PUT" -> {
                    body.keys().forEach { key -> if (key != "id") item.put(key, body.get(key)) }
                    if (item.optLong("folder_id") < 0L) item.remove("folder_id")
                    200 to item
                }
                method == "DELETE" -> {
                    items.remove(item)
                    if (type == "FOLDER") items.removeAll { it.optLong("folder_id") == item.getLong("id") }
                    204 to ByteArray(0)
                }
                else -> 404 to JSONObject().put("error", "No such call")
            }
        }
    }

    companion object {
        private fun data(name: String) = Backend::class.java.getResource(name)!!.readText()

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend(args.firstOrNull()?.toInt() ?: 8765).start()
            println("Backend stand-in at ${backend.url}")
        }
    }
}
