// Stand-in for the host: a file that may be backed by a stub tree.
package com.intellij.psi.impl.source;

import com.intellij.psi.PsiFile;

public interface PsiFileWithStubSupport extends PsiFile {
}
