package runtime.core.checks;

import kotlin.UninitializedPropertyAccessException;

/**
 * The null checks that Kotlin puts in compiled code, for the Java sources that make them by hand.
 */
public final class NullChecks {

    public static void throwParameterIsNull(String paramName) {
        throw new NullPointerException("Parameter specified as non-null is null: parameter " + paramName);
    }

    public static void checkNotNull(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void throwUninitialized(String propertyName) {
        throw new UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized");
    }

    public static void throwNpe() {
        throw new NullPointerException();
    }
}
