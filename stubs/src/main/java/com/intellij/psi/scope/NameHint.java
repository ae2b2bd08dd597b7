// Stand-in for the host: tells which name a scope processor looks for.
package com.intellij.psi.scope;

import com.intellij.openapi.util.Key;
import com.intellij.psi.ResolveState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NameHint {
  Key<NameHint> KEY = Key.create("NameHint");

  @Nullable String getName(@NotNull ResolveState state);
}
