package io.cyvivel.launcher.boot;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code to be excluded from code coverage.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcludeFromCodeCoverage {
}
