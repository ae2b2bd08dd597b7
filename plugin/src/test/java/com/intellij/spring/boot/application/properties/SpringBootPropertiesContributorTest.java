package com.intellij.spring.boot.application.properties;

import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.impl.PropertyImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.spring.boot.application.metadata.SpringBootApplicationMetaConfigKey;
import com.intellij.spring.boot.model.SpringBootModelConfigFileContributor;
import com.intellij.spring.boot.model.SpringBootModelConfigFileContributor.ConfigurationValueResult;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.intellij.spring.boot.application.metadata.SpringBootApplicationMetaConfigKey.AccessType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpringBootPropertiesContributorTest {
  private static final SpringBootModelConfigFileContributor CONTRIBUTOR =
    SpringBootModelConfigFileContributor.EP_NAME.findExtensionOrFail(SpringBootModelApplicationPropertiesConfigFileContributor.class);

  @Test
  void findsAKeysValueInTheProfilesFile() {
    PropsFile file = new PropsFile("application-dev.properties", Map.of("server.port", "8081"));
    List<ConfigurationValueResult> results = CONTRIBUTOR.findConfigurationValues(file, key("server.port", NORMAL), false, Set.of("dev"));
    assertEquals(List.of("8081"), texts(results));
  }

  @Test
  void profilesComeFromTheFileNameAfterTheFirstDash() {
    SpringBootApplicationMetaConfigKey key = key("a", NORMAL);
    assertEquals(List.of("1"), texts(CONTRIBUTOR.findConfigurationValues(
      new PropsFile("application-dev-local.properties", Map.of("a", "1")), key, false, Set.of("dev-local"))));
    assertTrue(CONTRIBUTOR.findConfigurationValues(new PropsFile("application-dev.properties", Map.of("a", "1")), key, false, Set.of("prod")).isEmpty());
    assertTrue(CONTRIBUTOR.findConfigurationValues(new PropsFile("application.properties", Map.of("a", "1")), key, false, Set.of("dev")).isEmpty());
    assertEquals(List.of("1"), texts(CONTRIBUTOR.findConfigurationValues(new PropsFile("application.properties", Map.of("a", "1")), key, false, null)));
  }

  @Test
  void mapKeysCollectEveryMatchWhileSingleKeysStopAtTheFirst() {
    PropsFile file = new PropsFile("application.properties", Map.of("logging.level.a", "DEBUG", "logging.level.b", "INFO", "other", "x"));
    assertEquals(List.of("DEBUG", "INFO"), texts(CONTRIBUTOR.findConfigurationValues(file, key("logging.level", MAP), false, null)));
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
        return Arrays.asList(types).contains(type);
      }

      @Override
      public boolean matches(@NotNull String key) {
        return key.equals(name) || key.startsWith(name + ".");
      }
    };
  }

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
          return "/" + name;
        }
      };
      properties.keySet().stream().sorted().forEach(k -> myProperties.add(new IProperty() {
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
