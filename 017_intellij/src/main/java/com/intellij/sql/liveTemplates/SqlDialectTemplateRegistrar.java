/*
 * Registers dialect-specific template contexts when the component initializes. DBMS bean
 * extensions are grouped by their DBMS string. Each group registers two contexts on the
 * template-context extension point: one that matches any of the group's dialects, and a statement
 * context tied to that one.
 */
package com.intellij.sql.liveTemplates;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.database.Dbms;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.extensions.ExtensionPoint;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.extensions.ExtensionsArea;
import com.intellij.sql.dialects.DbmsBean;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

final class SqlDialectTemplateRegistrar implements BaseComponent {
  static final String GENERIC_DIALECT_CLASS_POSTFIX = ".GenericDialect";
  static final String SQL92_LANGUAGE_CLASS_NAME = "Sql92Dialect";
  static final String SQL92_LANGUAGE_DESC = "Sql92";


  @Override
  public void initComponent() {
    ExtensionsArea area = Extensions.getRootArea();
    ExtensionPoint<TemplateContextType> templatesExtensionPoint = area.getExtensionPoint(TemplateContextType.EP_NAME);
    // Beans whose dialect class ends with ".GenericDialect" are dropped before grouping. Each
    // remaining DBMS string then gets a single context that covers all of its beans.
    Arrays.stream(DbmsBean.getExtensions())
      .filter(b -> !b.sqlDialectStr.endsWith(GENERIC_DIALECT_CLASS_POSTFIX))
      .collect(Collectors.groupingBy(o -> o.dbmsStr, Collectors.toList()))
      .forEach(
        (dbms, beans) -> {
          if (beans.isEmpty()) {
            return;
          }
          // The display name comes only from the first bean in the group.
          SqlDialectSpecificContextType contextType = new SqlDialectSpecificContextType(dbms, getDisplayName(beans.get(0)), beans);
          templatesExtensionPoint.registerExtension(contextType);
          // The statement context gets the same DBMS id and wraps the dialect context registered
          // on the line above.
          templatesExtensionPoint.registerExtension(new SqlStatementContextType(dbms, contextType));
        }
      );
  }

  @NotNull
  private static String getDisplayName(@NotNull DbmsBean dbmsBean) {
    // A bean whose dialect class name ends in "Sql92Dialect" is shown as "Sql92"; every other bean
    // uses its DBMS display name.
    if (dbmsBean.sqlDialectStr.endsWith(SQL92_LANGUAGE_CLASS_NAME)) {
      return SQL92_LANGUAGE_DESC;
    }
    String displayName = ((Dbms)dbmsBean.dbms.getValue()).getDisplayName();
    return displayName;
  }
}
