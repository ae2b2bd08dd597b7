/*
 * Finds the values that a properties file gives for a Spring Boot configuration key, returning
 * each match with its key element, value element and value text. findConfigurationValues first
 * checks the file against the requested profiles, then tries an exact key lookup for NORMAL and
 * INDEXED keys before scanning every property. ENUM_MAP, MAP and INDEXED keys collect all matches,
 * while other keys stop at the first.
 */
package com.intellij.spring.boot.application.properties;

import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.PropertiesFileType;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.impl.PropertyImpl;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.spring.boot.application.metadata.SpringBootApplicationMetaConfigKey;
import com.intellij.spring.boot.model.SpringBootModelConfigFileContributor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.spring.boot.application.metadata.SpringBootApplicationMetaConfigKey.AccessType.ENUM_MAP;
import static com.intellij.spring.boot.application.metadata.SpringBootApplicationMetaConfigKey.AccessType.INDEXED;
import static com.intellij.spring.boot.application.metadata.SpringBootApplicationMetaConfigKey.AccessType.MAP;
import static com.intellij.spring.boot.application.metadata.SpringBootApplicationMetaConfigKey.AccessType.NORMAL;
import static com.intellij.spring.boot.application.properties.SpringBootApplicationPropertiesUtil.getPropertyKey;
import static com.intellij.spring.boot.application.properties.SpringBootApplicationPropertiesUtil.getPropertyValue;

public class SpringBootModelApplicationPropertiesConfigFileContributor extends SpringBootModelConfigFileContributor {

  public SpringBootModelApplicationPropertiesConfigFileContributor() {
    super(PropertiesFileType.INSTANCE);
  }

  @NotNull
  public List<ConfigurationValueResult> findConfigurationValues(PsiFile psiFile,
                                                                SpringBootApplicationMetaConfigKey configKey,
                                                                boolean relaxedNamesOnly,
                                                                @Nullable Set<String> profiles) {
    // A null result means the file is not a properties file or does not belong to any requested
    // profile.
    PropertiesFile propertiesFile = isProfileRelevantFile(psiFile, profiles);
    if (propertiesFile == null) {
      return Collections.emptyList();
    }

    String name = configKey.getName();
    if (configKey.isAccessType(NORMAL, INDEXED)) {
      //shortcut for EXACT access
      IProperty property = propertiesFile.findPropertyByKey(name);
      if (property != null) {
        PropertyImpl propertyImpl = (PropertyImpl)property.getPsiElement();
        return Collections
          .singletonList(new ConfigurationValueResult(getPropertyKey(propertyImpl), getPropertyValue(propertyImpl), property.getValue()));
      }

      // Without relaxed names a NORMAL key can only match exactly, so a failed lookup ends here;
      // INDEXED keys go on to the scan, where entries such as "name[0]" can still match.
      if (!relaxedNamesOnly && configKey.isAccessType(NORMAL)){
        return Collections.emptyList();
      }
    }

    boolean multiple = configKey.isAccessType(ENUM_MAP, MAP, INDEXED);
    List<ConfigurationValueResult> result = new SmartList<>();
    for (IProperty property : propertiesFile.getProperties()) {
      // Lets a cancelled operation abort the scan of a large file.
      ProgressManager.checkCanceled();

      String key = property.getName();
      // Entries without a key cannot match and are skipped.
      if (key == null) continue;
      // The prefix test is a cheap filter before matches(); in relaxed mode it is bypassed because
      // a relaxed spelling need not start with the canonical name.
      if (relaxedNamesOnly || key.startsWith(name)) {
        if (configKey.matches(key)) {
          PropertyImpl propertyImpl = (PropertyImpl)property.getPsiElement();
          ConfigurationValueResult configurationValueResult =
            new ConfigurationValueResult(getPropertyKey(propertyImpl), getPropertyValue(propertyImpl), property.getValue());
          result.add(configurationValueResult);
          // Single-valued keys return the first match found in file order.
          if (!multiple) {
            return result;
          }
        }
      }
    }
    return result;
  }

  @Nullable
  private static PropertiesFile isProfileRelevantFile(PsiFile psiFile, @Nullable Set<String> profiles) {
    if (!(psiFile instanceof PropertiesFile)) {
      return null;
    }
    PropertiesFile propertiesFile = (PropertiesFile)psiFile;

    // A null or empty profile set makes every properties file relevant.
    if (ContainerUtil.isEmpty(profiles)) {
      return propertiesFile;
    }

    String fileName = propertiesFile.getVirtualFile().getNameWithoutExtension();
    // For "application-dev" the profile part is "dev"; a name with no dash, such as "application",
    // yields null and the file is rejected.
    String profilePart = StringUtil.substringAfter(fileName, "-");
    if (profilePart == null) {
      return null;
    }

    boolean contains = profiles.contains(profilePart);
    return contains ? propertiesFile : null;
  }
}
