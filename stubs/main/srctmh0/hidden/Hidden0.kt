/*
 * Stand-in for the native class initialiser of FirebaseEndpointConfig. It sets nothing, so every
 * field keeps the value its declaration gives.
 */
package srctmh0.hidden

object Hidden0 {
    @JvmStatic
    fun special_clinit_0_00(target: Class<*>) = Unit
}
