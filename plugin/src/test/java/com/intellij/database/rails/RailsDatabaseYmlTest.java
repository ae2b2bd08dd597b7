package com.intellij.database.rails;

import com.intellij.database.autoconfig.DataSourceDetector;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import org.jetbrains.plugins.ruby.rails.actions.navigation.RailsNavigateFromProvider;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Rails data sources: the detector joined at dataSourceDetector reads database.yml entries. */
class RailsDatabaseYmlTest {
  private static final String DATABASE_YML =
    "development:\n" +
    "  adapter: postgresql\n" +
    "  database: blog_development\n" +
    "  host: localhost\n" +
    "  port: 5432\n" +
    "  username: blog\n" +
    "  password:\n";

  private static PsiFile file(String name) {
    return new PsiFile() {
      @Override
      public String getName() {
        return name;
      }
    };
  }

  @Test
  void theDetectorLooksAtDatabaseYmlOnly() {
    DataSourceDetector detector = ExtensionPointName.<DataSourceDetector>create("com.intellij.database.dataSourceDetector")
      .findExtensionOrFail(RailsDataSourceDetector.class);
    assertTrue(detector.isRelevantFile(file("database.yml")));
    assertFalse(detector.isRelevantFile(file("Database.yml")));
    assertFalse(detector.isRelevantFile(file("database.yaml")));
  }

  @Test
  void anEnvironmentEntryGivesTheConnectionSettings() {
    Map<?, ?> environments = new Yaml().load(DATABASE_YML);
    YAMLDataSourceConfiguration config = new YAMLDataSourceConfiguration(null, (Map<?, ?>)environments.get("development"));
    assertEquals("blog_development", config.getDatabase());
    assertEquals("localhost", config.getHost());
    assertEquals("5432", config.getPort());
    assertEquals("blog", config.getUserName());
    assertNull(config.getPassword());
    assertEquals("postgresql", config.getOption("adapter"));
    assertNull(config.getOption("socket"));
  }

  @Test
  void aFileThatIsNoModelLeadsToNoTables() {
    NavigateToDatabaseProvider provider = RailsNavigateFromProvider.EP_NAME.findExtensionOrFail(NavigateToDatabaseProvider.class);
    assertTrue(provider.dbTablesBy(file("README.md"), DataContext.EMPTY_CONTEXT).isEmpty());
  }
}
