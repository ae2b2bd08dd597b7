/*
 * Checks SqlDialectSpecificContextType, which puts live templates in context only for SQL files
 * whose language is one of its beans' dialects, and checks the registrar that makes such contexts
 * from the plugin descriptor. Beans hand back a given dialect through a lazy value, and files
 * answer only their language. Each case therefore differs only in the language object and in
 * whether the file is a SqlFile.
 */
package com.intellij.sql.liveTemplates;

import com.intellij.lang.Language;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.psi.PsiFile;
import com.intellij.sql.dialects.DbmsBean;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.psi.SqlFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SqlDialectContextTypeTest {
  /**
   * Lets several instances of one dialect class be made, each with its own id.
   */
  private static final class Dialect extends SqlLanguageDialect {
    Dialect(String id) { super(id); }
  }

  /**
   * The bean's sqlDialect lazily yields exactly the dialect given.
   */
  private static DbmsBean bean(SqlLanguageDialect dialect) {
    DbmsBean bean = new DbmsBean();
    bean.sqlDialect = new NotNullLazyValue<>() {
      @Override
      protected @NotNull SqlLanguageDialect compute() { return dialect; }
    };
    return bean;
  }

  private static SqlFile sqlFile(Language language) {
    return new SqlFile() {
      @Override
      public @NotNull Language getLanguage() { return language; }
    };
  }

  @Test
  void onlyFilesOfTheBeansDialectLanguageAreInContext() {
    Dialect postgres = new Dialect("PostgreSQL-test");
    Dialect redshift = new Dialect("Redshift-test");
    // Given a DBMS name, a display name and both beans; its id prefixes the DBMS name with SQL_,
    // so POSTGRES gives SQL_POSTGRES.
    SqlDialectSpecificContextType context =
      new SqlDialectSpecificContextType("POSTGRES", "PostgreSQL", List.of(bean(postgres), bean(redshift)));
    assertEquals("SQL_POSTGRES", context.getContextId());
    assertEquals(SqlTemplateContextType.class, context.getBaseContextType());

    assertTrue(context.isInContext(sqlFile(postgres), 0));
    // Every bean counts, so the second dialect is in context too.
    assertTrue(context.isInContext(sqlFile(redshift), 0));
    // Another instance of the same dialect class is not the registered language.
    assertFalse(context.isInContext(sqlFile(new Dialect("PostgreSQL-other")), 0));
    assertFalse(context.isInContext(sqlFile(Language.ANY), 0));
    PsiFile plainFile = new PsiFile() {
      @Override
      public @NotNull Language getLanguage() { return postgres; }
    };
    // The language matches, but the file is not a SqlFile, so it is left out: the file's type is
    // checked as well as its language.
    assertFalse(context.isInContext(plainFile, 0));
  }

  @Test
  void theRegistrarRegistersTheContextsOfTheDescriptorsDialects() {
    com.intellij.ide.plugins.PluginDescriptorRegistry registry = com.intellij.ide.plugins.PluginDescriptorRegistry.getInstance();
    com.intellij.ide.plugins.PluginDescriptorRegistry.Registration registration = registry.getRegistrations().stream()
      .filter(r -> SqlDialectTemplateRegistrar.class.getName().equals(r.getClassName())).findFirst().orElseThrow();
    ((SqlDialectTemplateRegistrar)registry.getInstance(registration)).initComponent();

    // The MySQL context is found among all template contexts by its id, SQL_MYSQL.
    SqlDialectSpecificContextType mysql = com.intellij.codeInsight.template.TemplateContextType.EP_NAME.getExtensionList().stream()
      .filter(SqlDialectSpecificContextType.class::isInstance).map(SqlDialectSpecificContextType.class::cast)
      .filter(c -> c.getContextId().equals("SQL_MYSQL")).findFirst().orElseThrow();
    assertEquals("MySQL", mysql.getPresentableName());
    assertTrue(mysql.isInContext(sqlFile(com.intellij.sql.dialects.mysql.MysqlDialect.INSTANCE), 0));
    // A statement-level SQL context is among the registered contexts as well.
    assertTrue(com.intellij.codeInsight.template.TemplateContextType.EP_NAME.getExtensionList().stream()
                 .anyMatch(c -> c instanceof SqlStatementContextType));
  }
}
