// Stand-in for the host: the registry that knows how each element type builds its stub.
package com.intellij.psi.stubs;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StubElementRegistryService {
  /** The stand-in knows no factories: every element type answers null. */
  static @NotNull StubElementRegistryService getInstance() {
    return type -> null;
  }

  @Nullable StubElementFactory<?, ?> getStubFactory(@NotNull IElementType type);
}
