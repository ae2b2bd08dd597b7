// Stand-in for the host: adds the files an HTML file refers to (scripts, styles) to its related files.
package com.intellij.navigation;

import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public abstract class RelatedToHtmlFilesContributor {
  public abstract void fillRelatedFiles(@NotNull XmlFile xmlFile, @NotNull Set<PsiFile> resultSet);

  public abstract String getGroupName();
}
