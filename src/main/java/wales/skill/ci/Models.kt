/*
 * Shared JSON reading and formatting helpers used by the info parsers, plus the API base constant.
 */
package wales.skill.ci

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** The system property ci.api.base, where set, points the app at another server (the stand-in here). */
val CI_API_BASE = System.getProperty("ci.api.base") ?: "https://backend.example/api"

/**
 * An empty string counts as null, as do absent and JSON null values.
 */
fun JSONObject.optNullableString(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key, "").ifEmpty { null }

/**
 * A value like "2.5" or 2.5 both parse; anything else falls back.
 */
fun JSONObject.optNumber(key: String, fallback: Double = 0.0): Double =
    optString(key, "").toDoubleOrNull() ?: optDouble(key, fallback)

fun JSONArray.objects(): List<JSONObject> =
    List(length()) { optJSONObject(it) }.filterNotNull()

/**
 * Blank or unparsable input yields 0.
 */
fun parseInstantMillis(iso: String?): Long = if (iso.isNullOrBlank()) 0L else try {
    Instant.parse(iso).toEpochMilli()
} catch (e: Exception) {
    0L
}

/**
 * Uses the device time zone; unparsable input is returned unchanged.
 */
fun formatShortTime(iso: String?): String = if (iso.isNullOrBlank()) "" else try {
    DateTimeFormatter.ofPattern("MM-dd HH:mm").format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
} catch (e: Exception) {
    iso
}

/**
 * For example 1.5 gives "1.5000", which trims to "1.5", and 2.0 trims to "2".
 */
fun formatCredits(v: Double): String =
    if (v == 0.0) "0" else String.format(Locale.US, "%.4f", v).trimEnd('0').trimEnd('.')
