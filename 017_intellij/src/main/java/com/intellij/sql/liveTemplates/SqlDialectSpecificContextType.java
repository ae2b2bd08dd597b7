/*
 * Provides a live-template context that is active only in SQL files whose language is exactly the
 * dialect of one of the DBMS beans it was built with.
 */
package com.intellij.sql.liveTemplates;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.lang.Language;
import com.intellij.psi.PsiFile;
import com.intellij.sql.dialects.DbmsBean;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.psi.SqlFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SqlDialectSpecificContextType extends TemplateContextType {
  private final List<DbmsBean> beans;

  protected SqlDialectSpecificContextType(String dialectNamePostfix, String contextDisplayName, List<DbmsBean> beans) {
    // The context id is "SQL_" followed by the postfix, and SqlTemplateContextType is passed as
    // its base context type.
    super("SQL_" + dialectNamePostfix, contextDisplayName, SqlTemplateContextType.class);
    this.beans = beans;
  }

  @Override
  public boolean isInContext(@NotNull PsiFile file, int offset) {
    if (!(file instanceof SqlFile)) {
      return false;
    }
    Language language = file.getLanguage();
    if (!(language instanceof SqlLanguageDialect)) {
      return false;
    }
    for (DbmsBean bean : beans) {
      // Languages are compared by identity against each bean's resolved dialect, so only that
      // exact dialect instance matches.
      if (language == bean.sqlDialect.getValue()) {
        return true;
      }
    }

    return false;
  }
}
