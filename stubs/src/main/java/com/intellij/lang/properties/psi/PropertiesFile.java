// Stand-in for the host: a parsed properties file (the Properties plug-in).
package com.intellij.lang.properties.psi;

import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Key lookup scans getProperties in order and returns the first property whose key matches.
 */
public interface PropertiesFile {
  @NotNull List<IProperty> getProperties();

  default @Nullable IProperty findPropertyByKey(@NotNull String key) {
    for (IProperty property : getProperties()) {
      if (key.equals(property.getKey())) return property;
    }
    return null;
  }

  @Nullable VirtualFile getVirtualFile();
}
