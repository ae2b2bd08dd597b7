/*
 * Exercises the Rails database.yml support through the IDE's extension points: the data source
 * detector, the database gem detector, the YAML configuration reader and the navigate-to-database
 * provider. The detector run turns each environment of a project's config/database.yml into a
 * committed data source. A recording builder flattens each source into one string. The same file
 * then goes to the gem detector, which must map the adapters to gem names. A separate test reads
 * one environment with SnakeYAML and checks the configuration getters.
 */
package com.intellij.database.rails;

import com.intellij.database.autoconfig.DataSourceDetector;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.plugins.ruby.gem.GemDependency;
import org.jetbrains.plugins.ruby.gem.detector.DatabaseGemDetector;
import org.jetbrains.plugins.ruby.gem.detector.GemDetector;
import org.jetbrains.plugins.ruby.rails.actions.navigation.RailsNavigateFromProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Rails data sources: the detector joined at dataSourceDetector reads database.yml entries. */
class RailsDatabaseYmlTest {
  /**
   * A Postgres environment whose password key has no value, which YAML loads as null; one test
   * appends two more environments to it.
   */
  private static final String DATABASE_YML =
    "development:\n" +
    "  adapter: postgresql\n" +
    "  database: blog_development\n" +
    "  host: localhost\n" +
    "  port: 5432\n" +
    "  username: blog\n" +
    "  password:\n";

  /**
   * A stub PSI file carrying only a name, which is all the relevance check and the navigation
   * provider are given here.
   */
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
    // The match is exact: a different case or the .yaml extension both fail.
    assertFalse(detector.isRelevantFile(file("Database.yml")));
    assertFalse(detector.isRelevantFile(file("database.yaml")));
  }

  @Test
  void theDataSourcesOfTheAppsDatabaseYmlAreDetectedAndTheGemDetectorPicksTheAdapterGems(@TempDir Path dir) throws Exception {
    // The file sits in blog/config inside the project that is opened next, and the expected source
    // names carry blog.
    Path yml = Files.writeString(Files.createDirectories(dir.resolve("blog/config")).resolve("database.yml"),
                                 DATABASE_YML + "test:\n  adapter: sqlite3\n  database: db/test.sqlite3\n"
                                 + "cache:\n  adapter: sqlite3\n  database: \":memory:\"\n");
    Project project = ProjectManager.getInstance().openProject(dir.resolve("blog"));
    List<String> sources = new ArrayList<>();
    // Records the name, URL and user into one string per source and ignores the driver class and
    // password. commit stores the string and clears the buffer so the next source starts empty,
    // which relies on the with-calls for each source coming before its commit.
    DataSourceDetector.Builder builder = new DataSourceDetector.Builder() {
      private final StringBuilder mySource = new StringBuilder();
      @Override public DataSourceDetector.Builder withName(String name) { mySource.append(name); return this; }
      @Override public DataSourceDetector.Builder withDriverClass(String driverClass) { return this; }
      @Override public DataSourceDetector.Builder withUrl(String url) { mySource.append(" at ").append(url); return this; }
      @Override public DataSourceDetector.Builder withUser(String user) { mySource.append(" as ").append(user); return this; }
      @Override public DataSourceDetector.Builder withPassword(String password) { return this; }
      @Override public DataSourceDetector.Builder commit(String sourceType, PsiElement source) {
        sources.add(mySource.toString());
        mySource.setLength(0);
        return this;
      }
    };
    ExtensionPointName.<DataSourceDetector>create("com.intellij.database.dataSourceDetector").findExtensionOrFail(RailsDataSourceDetector.class)
      .collectDataSources(ModuleManager.getInstance(project).getModules()[0], builder, false);
    // Worked results: host, port and database make up a postgresql JDBC URL. A relative sqlite3
    // path is resolved against the app folder, and :memory: is kept as is. A missing username
    // shows as null.
    assertEquals(List.of("Rails blog: development at jdbc:postgresql://localhost:5432/blog_development as blog",
                         "Rails blog: test at jdbc:sqlite:" + dir.resolve("blog/db/test.sqlite3") + " as null",
                         "Rails blog: cache at jdbc:sqlite::memory: as null"), sources);

    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(yml.toFile());
    GemDetector gems = GemDetector.EP_NAME.findExtensionOrFail(DatabaseGemDetector.class);
    assertTrue(gems.accepts(file));
    Sdk sdk = () -> "ruby-3.2";
    // postgresql maps to the pg gem and sqlite3 to sqlite3-ruby; the two sqlite3 environments give
    // one entry because sets are compared.
    assertEquals(Set.of("pg", "sqlite3-ruby"), gems.detect(project, sdk, file).stream().map(GemDependency::getName).collect(Collectors.toSet()));
  }

  @Test
  void anEnvironmentEntryGivesTheConnectionSettings() {
    Map<?, ?> environments = new Yaml().load(DATABASE_YML);
    // Only the development map is passed, with null as the first argument.
    YAMLDataSourceConfiguration config = new YAMLDataSourceConfiguration(null, (Map<?, ?>)environments.get("development"));
    assertEquals("blog_development", config.getDatabase());
    assertEquals("localhost", config.getHost());
    // The port comes back as a string, although SnakeYAML loads 5432 as a number.
    assertEquals("5432", config.getPort());
    assertEquals("blog", config.getUserName());
    // The password key without a value loads as null and is returned as null.
    assertNull(config.getPassword());
    assertEquals("postgresql", config.getOption("adapter"));
    // A key absent from the entry gives a null option.
    assertNull(config.getOption("socket"));
  }

  @Test
  void aFileThatIsNoModelLeadsToNoTables() {
    NavigateToDatabaseProvider provider = RailsNavigateFromProvider.EP_NAME.findExtensionOrFail(NavigateToDatabaseProvider.class);
    // A file that is not a model gives an empty table list, not null, since isEmpty is called on
    // the result.
    assertTrue(provider.dbTablesBy(file("README.md"), DataContext.EMPTY_CONTEXT).isEmpty());
  }
}
