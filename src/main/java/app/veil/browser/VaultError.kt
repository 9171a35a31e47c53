/*
 * An exception that carries only a message, with no cause or extra fields.
 */
package app.veil.browser

class VaultError(message: String) : Exception(message)
