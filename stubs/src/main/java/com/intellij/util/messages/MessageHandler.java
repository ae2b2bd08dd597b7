// Stand-in for the host: handles every message of a connection that has no handler of its own.
package com.intellij.util.messages;

import java.lang.reflect.Method;

public interface MessageHandler {
  void handle(Method event, Object... params);
}
