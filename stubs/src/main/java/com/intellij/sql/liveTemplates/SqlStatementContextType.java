// Stand-in for the host: the SQL engine's statement-level live-template context, built on a dialect context.
package com.intellij.sql.liveTemplates;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class SqlStatementContextType extends TemplateContextType {
  public SqlStatementContextType(@NotNull String dialectNamePostfix, @NotNull TemplateContextType baseContext) {
    super("SQL_STATEMENT_" + dialectNamePostfix, baseContext.getPresentableName(), baseContext.getClass());
  }

  /** This host's engine knows no statement positions. */
  @Override
  public boolean isInContext(@NotNull PsiFile file, int offset) {
    return false;
  }
}
