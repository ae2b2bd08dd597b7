// Stand-in for the host: the database access library's vendor identity (one instance per code).
package org.jetbrains.dekaf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Rdbms {
  private static final Map<String, Rdbms> ourInstances = new ConcurrentHashMap<>();

  public final String code;

  private Rdbms(String code) {
    this.code = code;
  }

  public static Rdbms of(String code) {
    return ourInstances.computeIfAbsent(code, Rdbms::new);
  }

  @Override
  public String toString() {
    return code;
  }
}
