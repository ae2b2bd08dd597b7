package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.Location;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Produces an npm "run script" configuration when the context location sits inside a property of
 * an object that is itself the "scripts" property's value in a package.json file, e.g. "build" in {"scripts":
 * {"build": "tsc"}}.
 */
public class NpmRunConfigurationProducer extends RunConfigurationProducer<NpmRunConfiguration> {

  protected NpmRunConfigurationProducer() {
    super(NpmConfigurationType.getInstance());
  }

  /**
   * @noinspection ConstantConditions
   */
  @Override
  protected boolean setupConfigurationFromContext(NpmRunConfiguration configuration,
                                                  ConfigurationContext context,
                                                  Ref<PsiElement> sourceElement) {
    NpmRunSettings runSettings = createRunSettingsFromContext(configuration.getRunSettings(), context, sourceElement);
    if (runSettings == null) {
      return false;
    }

    setupConfigurationFromSettings(configuration, runSettings);
    return true;
  }

  /**
   * @noinspection ConstantConditions
   */
  @Override
  public boolean isConfigurationFromContext(NpmRunConfiguration configuration, ConfigurationContext context) {
    // No source element is needed here because matching compares settings only. Starting from the
    // configuration's own settings means fields this producer never sets compare equal.
    NpmRunSettings thisRunSettings = createRunSettingsFromContext(configuration.getRunSettings(), context, null);
    if (thisRunSettings == null) {
      return false;
    }

    return NpmScriptsService.getInstance().isConfigurationMatched(configuration, thisRunSettings);
  }

  public static void setupConfigurationFromSettings(@NotNull NpmRunConfiguration configuration,
                                                    @NotNull NpmRunSettings runSettings) {
    configuration.setRunSettings(runSettings);
    configuration.setGeneratedName();
  }

  @Nullable
  private static NpmRunSettings createRunSettingsFromContext(@NotNull NpmRunSettings templateRunSettings,
                                                            @NotNull ConfigurationContext context,
                                                            @Nullable Ref<PsiElement> sourceElement) {
    Location location = context.getLocation();
    if (location == null) {
      return null;
    }

    PsiElement element = location.getPsiElement();
    JsonFile psiPackageJson = getPackageJson(element);
    if (psiPackageJson == null) {
      return null;
    }

    VirtualFile virtualPackageJson = psiPackageJson.getVirtualFile();
    if (virtualPackageJson == null) {
      return null;
    }

    JsonProperty scriptProperty = findContainingScriptProperty(element);
    if (scriptProperty == null) {
      return null;
    }

    // Starting from the template keeps every field not overwritten below, such as arguments, node
    // options and environment.
    NpmRunSettings.Builder builder = NpmRunSettings.builder(templateRunSettings);
    builder.setPackageJsonPath(virtualPackageJson.getPath());
    builder.setCommand(NpmCommand.RUN_SCRIPT);
    builder.setScriptNames(Collections.singletonList(scriptProperty.getName()));

    // This is null when called from isConfigurationFromContext. The property is reported as the
    // source only when setting up.
    if (sourceElement != null) {
      sourceElement.set(scriptProperty);
    }

    return builder.build();
  }

  /**
   * Finds the nearest {@link JsonProperty} containing the provided {@link PsiElement} and returns it
   * if its parent object is itself the value of the "scripts" property.
   * Otherwise returns null.
   *
   * @param element a psi element which to check.
   * @return a script representing property.
   */
  @Nullable
  private static JsonProperty findContainingScriptProperty(@NotNull PsiElement element) {
    JsonProperty firstAncestor = findFirstJsonProperty(element);
    if (firstAncestor == null) {
      return null;
    }

    // A top-level property such as "name" fails the next check, because its object's parent is the
    // file, not a property.
    JsonObject parentObj = ObjectUtils.tryCast(firstAncestor.getParent(), JsonObject.class);
    if (parentObj == null) {
      return null;
    }

    JsonProperty scriptsProperty = ObjectUtils.tryCast(parentObj.getParent(), JsonProperty.class);
    if (scriptsProperty == null || !"scripts".equals(scriptsProperty.getName())) {
      return null;
    }

    return firstAncestor;
  }

  /**
   * Finds the first {@link JsonProperty} which is parent or element itself.
   *
   * @param element a root element.
   * @return a first {@link JsonProperty} which is parent or element itself.
   */
  @Nullable
  private static JsonProperty findFirstJsonProperty(@Nullable PsiElement element) {
    // The element itself counts. The walk stops at the nearest property, so for a caret inside a
    // script's string value that is the script property.
    for (; element != null; element = element.getParent()) {
      if (element instanceof JsonProperty) {
        return (JsonProperty)element;
      }
    }

    return null;
  }

  @Nullable
  private static JsonFile getPackageJson(@NotNull PsiElement element) {
    // The location may be the file itself, e.g. when the whole file is selected. Its containing
    // file would then not be used.
    JsonFile file = element instanceof JsonFile
                    ? ObjectUtils.tryCast(element, JsonFile.class)
                    : ObjectUtils.tryCast(element.getContainingFile(), JsonFile.class);
    return file != null && PackageJsonUtil.isPackageJsonFile(file) ? file : null;
  }
}
