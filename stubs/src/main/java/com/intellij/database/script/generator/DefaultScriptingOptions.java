// Stand-in for the host: the script generator's default options.
package com.intellij.database.script.generator;

public final class DefaultScriptingOptions implements ScriptingOptions {
  public static final DefaultScriptingOptions INSTANCE = new DefaultScriptingOptions();

  private DefaultScriptingOptions() {
  }
}
