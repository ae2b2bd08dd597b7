// Stand-in for the host: options of the script generator.
package com.intellij.database.script.generator;

public interface ScriptingOptions {
}
