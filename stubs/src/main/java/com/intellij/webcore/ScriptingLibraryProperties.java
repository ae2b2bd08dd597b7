// Stand-in for the host: the saved properties of a scripting library.
package com.intellij.webcore;

public class ScriptingLibraryProperties {
}
