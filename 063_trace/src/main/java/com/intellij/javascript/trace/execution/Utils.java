package com.intellij.javascript.trace.execution;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers of the trace run configurations.
 */
public final class Utils {
    /** The folder, beside the plugin's classes, that holds the spy-js server scripts. */
    private static final String SPY_JS_DIR = "spy-js";

    private Utils() {
    }

    /**
     * The absolute path of a spy-js server script: the packed script of the plugin's spy-js folder,
     * or, when packed is false (debugging spy-js itself), the script of its "src" folder.
     */
    @NotNull
    public static String getServerScriptPath(@NotNull String scriptName, boolean packed) {
        File base = new File(getPluginHome(), SPY_JS_DIR);
        File script = packed ? new File(base, scriptName) : new File(new File(base, "src"), scriptName);
        return script.getAbsolutePath();
    }

    @NotNull
    private static File getPluginHome() {
        try {
            File classes = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File home = classes.getParentFile();
            return home != null ? home : classes;
        } catch (Exception e) {
            return new File(".");
        }
    }
}
