// Stand-in for the host: the base of a language's scripting library manager (the program's manager keeps its libraries itself).
package com.intellij.webcore.libraries;

public abstract class ScriptingLibraryManager {
}
