// Stand-in for the launcher artifact io.cyvivel.launcher:io.cyvivel.launcher.load, which is another
// project: its Main-Class prints the jar it was loaded from and the arguments it got.
package io.cyvivel.launcher.load;

import java.nio.file.Paths;

public class Launcher {

    public static void main(String[] args) throws Exception {
        System.out.println("Launcher from " + Paths.get(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            + " with arguments: " + String.join(" ", args));
    }
}
