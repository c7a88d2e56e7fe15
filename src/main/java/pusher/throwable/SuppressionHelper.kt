package pusher.throwable

import java.lang.reflect.Method

internal open class SuppressionHelper {
    /**
     * Adds the exception [exception] to the list of
     * suppressed (most likely) by the [cause] exception.
     */
    open fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        // When the method was not found this does nothing, and the exception is silently dropped.
        SuppressedMethods.addSuppressed?.invoke(cause, exception)
    }

    open fun createDefaultStrategy(): t4.c_2 = t4.b_2()

    /**
     * This class contains cached reflection-methods of the Throwable class.
     */
    private object SuppressedMethods {
        @JvmField
        val addSuppressed: Method? // Can be null due to platform version specifics
        @JvmField
        val getSuppressed: Method? // Can be null due to platform version specifics

        init {
            // Looked up once, when the object is first used; Class.methods only returns public
            // methods, so a match must be public.
            val throwableMethods = Throwable::class.java.methods
            addSuppressed = throwableMethods
                .find { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
            getSuppressed = throwableMethods
                .find { it.name == "getSuppressed" }
        }
    }
}
