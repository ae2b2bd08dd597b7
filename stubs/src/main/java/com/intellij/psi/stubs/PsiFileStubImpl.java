// Stand-in for the host: the root stub of a file's stub tree, holding the file.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IStubFileElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PsiFileStubImpl<T extends PsiFile> implements PsiFileStub<T> {
  private final T myFile;
  private final List<StubElement<?>> myChildren = new ArrayList<>();

  public PsiFileStubImpl(@Nullable T file) {
    myFile = file;
  }

  /** The file's element type; none is known here. */
  @Override
  public @Nullable IStubFileElementType<?> getType() {
    return null;
  }

  public @Nullable IElementType getElementType() {
    return getType();
  }

  @Override
  public @Nullable IElementType getStubType() {
    return null;
  }

  @Override
  public @Nullable StubElement<?> getParentStub() {
    return null;
  }

  @Override
  public @NotNull List<StubElement<?>> getChildrenStubs() {
    return myChildren;
  }

  @Override
  public T getPsi() {
    return myFile;
  }
}
