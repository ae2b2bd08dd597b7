// Stand-in for the host: the stub of a Java file.
package com.intellij.psi.impl.java.stubs;

import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.stubs.StubElement;
import org.jetbrains.annotations.NotNull;

public interface PsiJavaFileStub extends StubElement<PsiJavaFile> {
  @NotNull String getPackageName();
}
