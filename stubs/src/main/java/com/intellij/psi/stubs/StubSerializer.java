// Stand-in for the host: writes the stubs of one kind and reads them back.
package com.intellij.psi.stubs;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

public interface StubSerializer<T extends StubElement<?>> {
  default @NotNull String getExternalId() {
    return getClass().getName();
  }

  default void serialize(@NotNull T stub, @NotNull StubOutputStream dataStream) throws IOException {
  }

  @NotNull T deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException;

  default void indexStub(@NotNull T stub, @NotNull IndexSink sink) {
  }
}
