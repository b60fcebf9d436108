/*
 * Exception carrying a numeric code plus a needs-login flag.
 */
package wales.skill.ci

class ApiException(val code: Int, message: String, val needLogin: Boolean = false) : Exception(message)
