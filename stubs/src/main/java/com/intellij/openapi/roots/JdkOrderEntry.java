// Stand-in for the host: the dependency of a module on its SDK.
package com.intellij.openapi.roots;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.Nullable;

public interface JdkOrderEntry extends OrderEntry {
  @Nullable Sdk getJdk();

  @Nullable String getJdkName();
}
