/*
 * Shared constants: a script making navigator.globalPrivacyControl true, a profile name and an
 * empty byte array.
 */
package app.veil.browser

// Browser constants.
// GPC: exposes navigator.globalPrivacyControl to pages.
const val GPC_SCRIPT = "try{Object.defineProperty(navigator,'globalPrivacyControl',{value:true,configurable:true});}catch(e){}"
const val PRIVATE_PROFILE = "veil-private"

val EMPTY = ByteArray(0)
