// Stand-in for the host: an extension point whose extensions are keyed by DBMS (the descriptor's dbms attribute).
package com.intellij.database;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbmsExtension<T> {
  private final String myName;

  public DbmsExtension(@NotNull String epName) {
    myName = epName;
  }

  /** The implementation registered for the DBMS, or null. */
  @SuppressWarnings("unchecked")
  public @Nullable T forDbms(@NotNull Dbms dbms) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    for (PluginDescriptorRegistry.Registration registration : registry.getExtensions(myName)) {
      if (dbms.getName().equalsIgnoreCase(registration.attributes.get("dbms"))) return (T)registry.getInstance(registration);
    }
    return null;
  }
}
