package com.intellij.lang.javascript.psi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Tests' elements of the program's PSI and type interfaces, which grow as the core comes in: a call answers the value
 * given for its method name, a default method runs, anything else answers null (false, 0).
 */
public final class TestElements {
  private TestElements() {
  }

  public static <T> T of(Class<T> type, Map<String, ?> answers) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      String name = method.getName();
      if (method.getDeclaringClass() == Object.class) {
        return switch (name) {
          case "equals" -> proxy == args[0];
          case "hashCode" -> System.identityHashCode(proxy);
          default -> type.getSimpleName() + answers;
        };
      }
      if (answers.containsKey(name)) return answers.get(name);
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      Class<?> result = method.getReturnType();
      return result == boolean.class ? false : result.isPrimitive() && result != void.class ? 0 : null;
    }));
  }
}
