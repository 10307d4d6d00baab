/*
 * Unchecked exception for boot failures; load catches it from download, logs the message and falls
 * back to a cached jar.
 */
package io.cyvivel.launcher.boot;

@ExcludeFromCodeCoverage
public class BootException extends RuntimeException {

    @ExcludeFromCodeCoverage
    public BootException(String message) {
        super(message);
    }

    @ExcludeFromCodeCoverage
    public BootException(Throwable cause) {
        super(cause);
    }

    @ExcludeFromCodeCoverage
    public BootException(Throwable cause, String message) {
        super(message, cause);
    }

}
