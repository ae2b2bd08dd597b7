// Stand-in for the host: the root stub of a file's stub tree.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IStubFileElementType;

public interface PsiFileStub<T extends PsiFile> extends StubElement<T> {
  /** The element type of the file the stub tree was built for. */
  IStubFileElementType<?> getType();
}
