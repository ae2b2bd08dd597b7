// Stand-in for the host: a place in the code a run configuration is created from.
package com.intellij.execution;

import com.intellij.psi.PsiElement;

public interface Location<E extends PsiElement> {

  default E getPsiElement() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile getVirtualFile() {
    return null;
  }

  default com.intellij.openapi.project.Project getProject() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable com.intellij.openapi.fileEditor.OpenFileDescriptor getOpenFileDescriptor() {
    return null;
  }
}
