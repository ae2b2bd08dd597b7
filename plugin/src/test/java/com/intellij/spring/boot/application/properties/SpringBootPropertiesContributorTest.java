/*
 * Checks findConfigurationValues of the registered properties config-file contributor. It runs
 * against real .properties files opened in a temp project and against in-memory PropsFile stubs.
 * Between them the tests cover both = and : separators and profiles taken from the file name. They
 * also show that a MAP key gathers every property below it while a NORMAL key yields at most one
 * value. key builds the metadata key stubs, and texts reduces results to their value strings.
 */
package com.intellij.spring.boot.application.properties;

import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.impl.PropertyImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.spring.boot.application.metadata.SpringBootApplicationMetaConfigKey;
import com.intellij.spring.boot.model.SpringBootModelConfigFileContributor;
import com.intellij.spring.boot.model.SpringBootModelConfigFileContributor.ConfigurationValueResult;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.intellij.spring.boot.application.metadata.SpringBootApplicationMetaConfigKey.AccessType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpringBootPropertiesContributorTest {
  /**
   * findExtensionOrFail throws if this contributor is not registered under the extension point.
   */
  private static final SpringBootModelConfigFileContributor CONTRIBUTOR =
    SpringBootModelConfigFileContributor.EP_NAME.findExtensionOrFail(SpringBootModelApplicationPropertiesConfigFileContributor.class);

  @Test
  void findsAKeysValuePerProfileInTheFilesOnDisk(@TempDir Path dir) throws IOException {
    // The base file mixes a comment, a plain = and an = with spaces; the dev file uses the :
    // separator.
    Files.writeString(dir.resolve("application.properties"), "# defaults\nserver.port=8080\nspring.application.name = shop\n");
    Files.writeString(dir.resolve("application-dev.properties"), "server.port: 8081\n");
    Project project = ProjectManager.getInstance().openProject(dir);
    LocalFileSystem disk = LocalFileSystem.getInstance();
    PsiFile base = PsiManager.getInstance(project).findFile(disk.findFileByIoFile(dir.resolve("application.properties").toFile()));
    PsiFile dev = PsiManager.getInstance(project).findFile(disk.findFileByIoFile(dir.resolve("application-dev.properties").toFile()));
    SpringBootApplicationMetaConfigKey port = key("server.port", NORMAL);

    // With null profiles the base file answers. keyElement is the whole property line, not just
    // the key, and it belongs to the base file.
    ConfigurationValueResult byDefault = CONTRIBUTOR.findConfigurationValues(base, port, false, null).get(0);
    assertEquals("8080", byDefault.valueText);
    assertEquals("server.port=8080", byDefault.keyElement.getText());
    assertSame(base, byDefault.keyElement.getContainingFile());
    // With profile dev, the application-dev file yields 8081 through the : separator.
    assertEquals(List.of("8081"), texts(CONTRIBUTOR.findConfigurationValues(dev, port, false, Set.of("dev"))));
    // The base file has no profile, so asking for dev finds nothing there.
    assertTrue(CONTRIBUTOR.findConfigurationValues(base, port, false, Set.of("dev")).isEmpty());
  }

  @Test
  void profilesComeFromTheFileNameAfterTheFirstDash() {
    SpringBootApplicationMetaConfigKey key = key("a", NORMAL);
    // The profile is everything after the first dash and before .properties, so
    // application-dev-local.properties belongs to profile dev-local.
    assertEquals(List.of("1"), texts(CONTRIBUTOR.findConfigurationValues(
      new PropsFile("application-dev-local.properties", Map.of("a", "1")), key, false, Set.of("dev-local"))));
    assertTrue(CONTRIBUTOR.findConfigurationValues(new PropsFile("application-dev.properties", Map.of("a", "1")), key, false, Set.of("prod")).isEmpty());
    // A file without a profile part matches only when no profiles are asked for (null), as the
    // next line shows.
    assertTrue(CONTRIBUTOR.findConfigurationValues(new PropsFile("application.properties", Map.of("a", "1")), key, false, Set.of("dev")).isEmpty());
    assertEquals(List.of("1"), texts(CONTRIBUTOR.findConfigurationValues(new PropsFile("application.properties", Map.of("a", "1")), key, false, null)));
  }

  @Test
  void mapKeysCollectEveryMatchWhileSingleKeysStopAtTheFirst() {
    PropsFile file = new PropsFile("application.properties", Map.of("logging.level.a", "DEBUG", "logging.level.b", "INFO", "other", "x"));
    // The MAP key logging.level matches both logging.level.a and logging.level.b but not other.
    // The values come in sorted key order because PropsFile sorts its keys.
    assertEquals(List.of("DEBUG", "INFO"), texts(CONTRIBUTOR.findConfigurationValues(file, key("logging.level", MAP), false, null)));
    // With the flag true, the NORMAL key yields exactly one result although two properties lie
    // below it.
    assertEquals(1, CONTRIBUTOR.findConfigurationValues(file, key("logging.level", NORMAL), true, null).size());
    // strict mode: an exact miss of a NORMAL key ends the search
    assertTrue(CONTRIBUTOR.findConfigurationValues(file, key("logging.level", NORMAL), false, null).isEmpty());
  }

  private static List<String> texts(List<ConfigurationValueResult> results) {
    List<String> texts = new ArrayList<>();
    for (ConfigurationValueResult result : results) texts.add(result.valueText);
    return texts;
  }

  /** A metadata key matching its own name and any key below it. */
  private static SpringBootApplicationMetaConfigKey key(String name, SpringBootApplicationMetaConfigKey.AccessType type) {
    return new SpringBootApplicationMetaConfigKey() {
      @Override
      public @NotNull String getName() {
        return name;
      }

      @Override
      public boolean isAccessType(SpringBootApplicationMetaConfigKey.AccessType @NotNull ... types) {
        // True when the requested types include the type given to key.
        return Arrays.asList(types).contains(type);
      }

      @Override
      public boolean matches(@NotNull String key) {
        // Matches the name itself or a dotted child, so logging.level.a matches logging.level but
        // logging.levelx does not.
        return key.equals(name) || key.startsWith(name + ".");
      }
    };
  }

  /**
   * An in-memory file that is both a PsiFile and a PropertiesFile. The contributor can read the
   * profile from the virtual file's name and the entries from getProperties.
   */
  private static final class PropsFile implements PsiFile, PropertiesFile {
    private final VirtualFile myFile;
    private final List<IProperty> myProperties = new ArrayList<>();

    PropsFile(String name, Map<String, String> properties) {
      myFile = new VirtualFile() {
        @Override
        public @NotNull String getName() {
          return name;
        }

        @Override
        public @NotNull String getPath() {
          // The path is just a slash and the name, with no folders.
          return "/" + name;
        }
      };
      // Keys are sorted because Map.of gives no fixed order, and the asserted result lists depend
      // on property order.
      properties.keySet().stream().sorted().forEach(k -> myProperties.add(new IProperty() {
        // Each property gets its own new PropertyImpl as its PSI element.
        private final PropertyImpl myElement = new PropertyImpl();

        @Override
        public String getName() {
          return k;
        }

        @Override
        public String getValue() {
          return properties.get(k);
        }

        @Override
        public @NotNull PsiElement getPsiElement() {
          return myElement;
        }
      }));
    }

    @Override
    public @NotNull List<IProperty> getProperties() {
      return myProperties;
    }

    @Override
    public VirtualFile getVirtualFile() {
      return myFile;
    }
  }
}
