// Stand-in for the host: what a generated script does.
package com.intellij.database.script.generator;

public enum ScriptCategory {
  CREATE, CREATE_COMPLETE, ALTER, DROP, DROP_COMPLETE
}
