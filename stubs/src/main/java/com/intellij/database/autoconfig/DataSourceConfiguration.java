// Stand-in for the host: the connection settings a detected data source is made from.
package com.intellij.database.autoconfig;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public interface DataSourceConfiguration {
  @Nullable String getDatabase();

  @Nullable String getHost();

  @Nullable String getPort();

  @Nullable String getUserName();

  @Nullable String getPassword();

  @Nullable String getOption(String name);

  @Nullable VirtualFile getApplicationRoot();
}
