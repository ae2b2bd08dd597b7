// Stand-in for the host: the element type of a file whose stubs are indexed.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IStubFileElementType<T> extends IFileElementType {
  public IStubFileElementType(@NotNull String debugName, @Nullable Language language) {
    super(debugName, language);
  }

  public IStubFileElementType(@Nullable Language language) {
    super(language);
  }

  /** Whether stubs are built for the file; every file here. */
  public boolean shouldBuildStubFor(com.intellij.openapi.vfs.VirtualFile file) {
    return true;
  }

  public int getStubVersion() {
    return 0;
  }

  /** The builder of the file's stub tree; none here. */
  public @Nullable com.intellij.psi.StubBuilder getBuilder() {
    return null;
  }

  public @NotNull String getExternalId() {
    return getLanguage().getID() + ".file";
  }
}
