// Stand-in for the host: the SQL engine's live-template context (any SQL file).
package com.intellij.sql.liveTemplates;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.psi.PsiFile;
import com.intellij.sql.psi.SqlFile;
import org.jetbrains.annotations.NotNull;

public class SqlTemplateContextType extends TemplateContextType {
  public SqlTemplateContextType() {
    super("SQL", "SQL", null);
  }

  @Override
  public boolean isInContext(@NotNull PsiFile file, int offset) {
    return file instanceof SqlFile;
  }
}
