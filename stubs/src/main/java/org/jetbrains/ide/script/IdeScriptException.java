// Stand-in for the host: a failure of a script run by the IDE's script engine.
package org.jetbrains.ide.script;

public class IdeScriptException extends Exception {
  public IdeScriptException(Throwable cause) {
    super(cause);
  }

  public IdeScriptException(String message, Throwable cause) {
    super(message, cause);
  }
}
