// Stand-in for the host: a request to the script generator.
package com.intellij.database.script.generator;

public interface ScriptingTask {
}
