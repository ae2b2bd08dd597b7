// Stand-in for the host: the Spring Boot plug-in's extension that finds configuration values in one kind of config file.
package com.intellij.spring.boot.model;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.spring.boot.application.metadata.SpringBootApplicationMetaConfigKey;
import com.intellij.spring.facet.SpringFileSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * getConfigurationFiles gives an empty list for any module and file set, whereas the Spring Boot
 * plug-in returns the module's configuration files of this contributor's file type.
 */
public abstract class SpringBootModelConfigFileContributor {
  public static final ExtensionPointName<SpringBootModelConfigFileContributor> EP_NAME =
    ExtensionPointName.create("com.intellij.spring.boot.modelConfigFileContributor");

  private final FileType myFileType;

  protected SpringBootModelConfigFileContributor(@NotNull FileType fileType) {
    myFileType = fileType;
  }

  public @NotNull FileType getFileType() {
    return myFileType;
  }

  public @NotNull List<VirtualFile> getConfigurationFiles(@NotNull Module module, @NotNull SpringFileSet fileSet, boolean includeTestScope) {
    return Collections.emptyList();
  }

  public abstract @NotNull List<ConfigurationValueResult> findConfigurationValues(PsiFile psiFile,
                                                                                  SpringBootApplicationMetaConfigKey configKey,
                                                                                  boolean relaxedNamesOnly,
                                                                                  @Nullable Set<String> profiles);

  public static class ConfigurationValueResult {
    public final @Nullable PsiElement keyElement;
    public final @Nullable PsiElement valueElement;
    public final @Nullable String valueText;

    public ConfigurationValueResult(@Nullable PsiElement keyElement, @Nullable PsiElement valueElement, @Nullable String valueText) {
      this.keyElement = keyElement;
      this.valueElement = valueElement;
      this.valueText = valueText;
    }
  }
}
