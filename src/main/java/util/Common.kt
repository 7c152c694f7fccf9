/*
 * Treats null and the empty string alike as empty.
 */
package util

object Common {
    fun notEmpty(text: String?): Boolean = !text.isNullOrEmpty()
}
