/*
 * Finds database connections declared in a Rails app's database.yml under its config root. The
 * YAML is read from the file's editor document, not from disk. Each top-level entry whose value is
 * a map and whose adapter is known becomes a data source through the matching JDBC mapping. Data
 * sources are named "Rails <module>: <entry key>", and isRelevantFile marks database.yml as the
 * file whose changes matter.
 */
package com.intellij.database.rails;

import com.intellij.database.autoconfig.DataSourceConfiguration;
import com.intellij.database.autoconfig.DataSourceDetector;
import com.intellij.database.autoconfig.JdbcDriversMappings;
import com.intellij.diagnostic.LogMessageEx;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.containers.ContainerUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.rails.model.RailsApp;
import org.jetbrains.plugins.ruby.ruby.RubyUtil;
import org.yaml.snakeyaml.error.YAMLException;

public class RailsDataSourceDetector extends DataSourceDetector {
  private static final Logger LOG = Logger.getInstance("#com.intellij.database.rails.RailsDataSourceInfoProvider");


  public void collectDataSources(@NotNull final Module module, @NotNull final DataSourceDetector.Builder builder, boolean onTheFly) {
    RailsApp app = RailsApp.fromModule(module);
    // Missing pieces short-circuit to null: a module with no Rails app or no config root detects
    // nothing.
    VirtualFile config = app != null ? app.getConfigRoot() : null;
    VirtualFile databaseYml = config != null ? config.findChild("database.yml") : null;
    if (databaseYml != null) {
      createDataSources(module, builder, databaseYml);
    }
  }


  private static void createDataSources(@NotNull Module module, @NotNull DataSourceDetector.Builder builder, VirtualFile databaseYml) {
    final PsiFile file = PsiManager.getInstance(module.getProject()).findFile(databaseYml);
    // Reading the document rather than the file on disk lets unsaved edits in the editor take
    // part.
    Document document = FileDocumentManager.getInstance().getDocument(databaseYml);
    String text = document.getText();
    Map map = null;
    try {
      // The text is encoded as UTF-8 bytes because loadYaml takes a stream.
      final InputStream inputStream = new ByteArrayInputStream(text.getBytes(CharsetToolkit.UTF8_CHARSET));
      try {
        map = RubyUtil.loadYaml(inputStream);
      }
      finally {
        inputStream.close();
      }
    }
    catch (final YAMLException ignore) {
    }
    catch (final Exception e) {
      LogMessageEx.error(LOG, "Error loading data sources from: " + databaseYml.getName(), e, text);
      return;
    }

    if (map != null) {
      // Top-level keys are usually environment names such as "development" or "test". Entries
      // whose value is not a map are skipped.
      for (Object o : map.keySet()) {
        if (map.get(o) instanceof Map) {
          createDataSource(module, o.toString(), ((Map)map.get(o)), builder, file);
        }
      }
    }
  }

  private static void createDataSource(@NotNull Module module,
                                       String key,
                                       Map value,
                                       @NotNull DataSourceDetector.Builder builder, PsiFile db) {
    Object adapterName = value.get("adapter");
    // Entries with no adapter, or an adapter not in the mapping table, produce no data source.
    if (adapterName != null) {
      JdbcDriversMappings.JdbcMapping adapter = getMappingByAdapter(adapterName.toString());
      if (adapter != null) {
        final DataSourceConfiguration config = new YAMLDataSourceConfiguration(module, value);
        // For module "blog" and key "development" this gives "Rails blog: development".
        // NavigateToDatabaseProvider relies on the "Rails " prefix.
        String dbName = "Rails " + module.getName() + ": " + key;
        adapter.createDataSource(db, "database.yml", dbName, config, builder);
      }
    }
  }

  @Nullable
  private static JdbcDriversMappings.JdbcMapping getMappingByAdapter(String adapter) {
    // "jdbcpostgresql" becomes "postgresql". Names without the prefix pass through unchanged.
    adapter = StringUtil.trimStart(adapter, "jdbc"); // Ignore JRuby "jdbc" adapter prefix
    return ourAdapterMappings.get(adapter);
  }

  @Override
  public boolean isRelevantFile(@NotNull PsiFile file) {
    return "database.yml".equals(file.getName());
  }

  /**
   * Lookup is an exact, case-sensitive key match. Both "mysql" and "mysql2" map to MySQL, and both
   * "sqlite" and "sqlite3" map to SQLite.
   */
  private static final Map<String, JdbcDriversMappings.JdbcMapping> ourAdapterMappings =
    ContainerUtil.<String, JdbcDriversMappings.JdbcMapping>immutableMapBuilder()
    .put("postgresql", JdbcDriversMappings.POSTGRES)
    .put("mysql", JdbcDriversMappings.MYSQL)
    .put("mysql2", JdbcDriversMappings.MYSQL)
    .put("sqlite", JdbcDriversMappings.SQLITE)
    .put("sqlite3", JdbcDriversMappings.SQLITE)
    .build();
}
