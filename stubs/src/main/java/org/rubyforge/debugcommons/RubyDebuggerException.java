// Stand-in for the host: the Ruby debugger client's failure (the client ships with the Ruby plug-in).
package org.rubyforge.debugcommons;

public class RubyDebuggerException extends Exception {
  public RubyDebuggerException(String message) {
    super(message);
  }
}
