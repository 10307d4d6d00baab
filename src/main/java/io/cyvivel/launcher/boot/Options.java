/*
 * Named boot settings, each with a default. get looks up a system property named by the package
 * plus the constant name, then an environment variable with that key upper-cased and its dots
 * turned into underscores, then the default.
 */
package io.cyvivel.launcher.boot;

import java.util.Optional;

public enum Options {
    debug("false")
    , update("false")
    , baseurl("https://oss.sonatype.org/service/local/artifact/maven/content")
    , repo("releases")
    , group("io.cyvivel.launcher")
    , artifact("io.cyvivel.launcher.load")
    , version("LATEST")
    ;

    private String dflt;

    Options(String dflt) {
        this.dflt = dflt;
    }

    String get() {
        // For debug this is property io.cyvivel.launcher.boot.debug or variable
        // IO_CYVIVEL_LAUNCHER_BOOT_DEBUG.
        String key = String.format("%s.%s", this.getClass().getPackage().getName(), name());
        return Optional
            .ofNullable(System.getProperty(key))
            .orElseGet(() -> Optional
                .ofNullable(System.getenv(key.toUpperCase().replace('.', '_')))
                .orElse(dflt));
    }

    boolean isEnabled() {
        // Only the exact lower-case text "true" enables an option.
        return get().equals("true");
    }
}
