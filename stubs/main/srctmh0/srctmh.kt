/*
 * Stand-in for the native loader that the original build registered for hidden class initialisers.
 * It registers nothing: FirebaseEndpointConfig.DEFAULT_DATABASE_URL stays null, and the database URL
 * comes from the app's Firebase settings.
 */
package srctmh0

object srctmh {
    @JvmStatic
    fun registerNativesForClass(index: Int, target: Class<*>) = Unit
}
