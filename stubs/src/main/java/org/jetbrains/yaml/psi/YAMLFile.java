// Stand-in for the host: a YAML file of the YAML plug-in.
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface YAMLFile extends PsiFile, YAMLPsiElement {
  @NotNull List<YAMLDocument> getDocuments();
}
