// Stand-in for the host: where a language registers how its element types build and store stubs.
package com.intellij.psi.stubs;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public interface StubRegistry {
  void registerStubFactory(@NotNull IElementType type, @NotNull StubElementFactory<?, ?> factory);

  void registerStubSerializer(@NotNull IElementType type, @NotNull StubSerializer<?> serializer);
}
