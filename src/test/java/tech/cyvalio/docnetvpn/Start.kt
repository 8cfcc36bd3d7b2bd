package tech.cyvalio.docnetvpn

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start, run only by the README's start command: boots MainActivity under Robolectric and
 * plays the Dart side from the calls file named by -Dcalls (a call a line: the method, then its
 * arguments as JSON; `wait N` only listens for N seconds), printing each reply and each call
 * that Dart hears.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val phone = Phone()
        var printed = 0
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val method = line.substringBefore(' ')
            val json = line.substringAfter(' ', "").trim()
            val arguments = if (json.isEmpty()) null else plain(JSONTokener(json).nextValue())
            println("> $line")
            if (method != "wait") println("< " + (phone.call(method, arguments) ?: "(no reply)"))
            val quiet = if (method == "wait") (arguments as Int) * 1000 else 2000
            var quietSince = System.currentTimeMillis()
            while (System.currentTimeMillis() - quietSince < quiet) {
                phone.system()
                while (printed < phone.heard.size) {
                    phone.heard[printed++].let { println("  Dart heard ${it.channel}: ${it.method}(${it.argument})") }
                    quietSince = System.currentTimeMillis()
                }
                Thread.sleep(20)
            }
        }
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
