/*
 * Checks the gem detector registered at the Ruby plug-in's gem detector point, which reads adapter
 * lines from a Rails app's database.yml and names the gems they need. `projectWith` registers an
 * app config folder and a PSI manager that serves fixed text for every file. `installedGems`
 * registers an application-wide gem manager. `detect` turns the detector's dependencies into
 * sorted names. Since the gem manager is registered application-wide, an after-each hook puts back
 * a plain manager so later tests start with no gems installed.
 */
package org.jetbrains.plugins.ruby.gem.detector;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.gem.GemDependency;
import org.jetbrains.plugins.ruby.gem.GemInfo;
import org.jetbrains.plugins.ruby.gem.GemManager;
import org.jetbrains.plugins.ruby.rails.model.RailsApp;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/** The gem detector joined at the Ruby plug-in's gem detector point maps database.yml adapters to gems. */
class DatabaseGemDetectorTest {
  /**
   * Adapters appear in an anchored default block (postgresql), with padding (sqlite3), as mongodb,
   * and on a commented-out line (mysql). The first test expects exactly {pg, sqlite3-ruby}, so the
   * padding is ignored while mongodb and the commented line add no name.
   */
  private static final String DATABASE_YML =
    "default: &default\n" +
    "  adapter: postgresql\n" +
    "  pool: 5\n" +
    "development:\n" +
    "  <<: *default\n" +
    "  database: blog_development\n" +
    "test:\n" +
    "  adapter:   sqlite3  \n" +
    "  database: db/test.sqlite3\n" +
    "production:\n" +
    "  adapter: mongodb\n" +
    "#  adapter: mysql\n";

  private final PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
  /**
   * Finds the DatabaseGemDetector instance among the extensions of the detector point, so the
   * registered instance is the one tested.
   */
  private final GemDetector detector = GemDetector.EP_NAME.findExtensionOrFail(DatabaseGemDetector.class);
  private final Sdk sdk = () -> "ruby-3.2";

  /**
   * Service lookups go through the registry at project level, which is how the RailsApp and
   * PsiManager registered below reach the detector.
   */
  private final Project project = new Project() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return registry.getService(this, serviceClass, "project");
    }
  };

  /**
   * A root file gets the "/blog" prefix, so configRoot's path is "/blog/config" and database.yml
   * inside it has "/blog/config/database.yml".
   */
  private static VirtualFile file(String name, VirtualFile parent) {
    return new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return name;
      }

      @Override
      public @NotNull String getPath() {
        return (parent == null ? "/blog" : parent.getPath()) + "/" + name;
      }

      @Override
      public VirtualFile getParent() {
        return parent;
      }
    };
  }

  private final VirtualFile configRoot = file("config", null);

  /** The project's Rails app has configRoot as its config folder; every file of the project holds the given text. */
  private void projectWith(String text) {
    // Registering again replaces the earlier instances, so a test can call this a second time to
    // change the text every file reports.
    registry.registerServiceInstance(project, RailsApp.class, new RailsApp(project) {
      @Override
      public VirtualFile getConfigRoot() {
        return configRoot;
      }
    });
    // Each findFile call returns new PSI with the same text, whichever file is asked for.
    registry.registerServiceInstance(project, PsiManager.class, new PsiManager(project) {
      @Override
      public PsiFile findFile(@NotNull VirtualFile file) {
        return new PsiFile() {
          @Override
          public @NotNull Project getProject() {
            return project;
          }

          @Override
          public String getText() {
            return text;
          }
        };
      }
    });
  }

  /**
   * Each name becomes a gem with version "1.0". With no names, getAllGems returns an empty list,
   * whatever SDK or module is asked for.
   */
  private void installedGems(String... names) {
    List<GemInfo> gems = new java.util.ArrayList<>();
    for (String name : names) {
      gems.add(new GemInfo() {
        @Override
        public @NotNull String getName() {
          return name;
        }

        @Override
        public @NotNull String getVersion() {
          return "1.0";
        }
      });
    }
    registry.registerServiceInstance(ApplicationManager.getApplication(), GemManager.class, new GemManager() {
      @Override
      public @NotNull Collection<GemInfo> getAllGems(Sdk sdk, Module module) {
        return gems;
      }
    });
  }

  @AfterEach
  void noGemsInstalled() {
    registry.registerServiceInstance(ApplicationManager.getApplication(), GemManager.class, new GemManager());
  }

  /**
   * A TreeSet drops duplicate names and ignores order, so the assertions compare plain sets.
   */
  private Set<String> detect(VirtualFile file) {
    Set<String> names = new TreeSet<>();
    for (GemDependency dependency : detector.detect(project, sdk, file)) names.add(dependency.getName());
    return names;
  }

  @Test
  void eachAdapterLineGivesItsGemAndPgIsTheFallbackForPostgresql() {
    projectWith(DATABASE_YML);
    installedGems();
    // With no gems installed, postgresql resolves to pg, and the padded sqlite3 adapter resolves
    // to sqlite3-ruby.
    assertEquals(Set.of("pg", "sqlite3-ruby"), detect(file("database.yml", configRoot)));
  }

  @Test
  void theFirstInstalledAlternativeWins() {
    projectWith("production:\n  adapter: postgresql\n");
    // Both postgres-pr and postgres are installed, and postgres is listed second, yet postgres is
    // chosen. The detector's own order of alternatives decides, not the order of the installed
    // list.
    installedGems("postgres-pr", "postgres");
    assertEquals(Set.of("postgres"), detect(file("database.yml", configRoot)));
  }

  @Test
  void onlyDatabaseYmlInTheAppsConfigRootCounts() {
    projectWith(DATABASE_YML);
    installedGems();
    // A database.yml in a subfolder of config, another file name in config, a null SDK and
    // whitespace-only text each give no gems.
    assertEquals(Set.of(), detect(file("database.yml", file("db", configRoot))));
    assertEquals(Set.of(), detect(file("cable.yml", configRoot)));
    assertEquals(Set.of(), detector.detect(project, null, file("database.yml", configRoot)));
    projectWith("  \n");
    assertEquals(Set.of(), detect(file("database.yml", configRoot)));
  }
}
