// Stand-in for the host: the index of XML schemas by namespace (empty in the stand-in host).
package com.intellij.xml.index;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public final class XmlNamespaceIndex {
  private XmlNamespaceIndex() {
  }

  public static @NotNull List<IndexedRelevantResource<String, XsdNamespaceBuilder>> getAllResources(@Nullable Module module, @NotNull Project project,
                                                                                                    @Nullable PsiFile file) {
    return Collections.emptyList();
  }
}
