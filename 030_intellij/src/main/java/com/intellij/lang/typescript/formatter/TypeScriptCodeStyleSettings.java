/*
 * Holds the TypeScript code style as a JSCodeStyleSettings, passing its own name to the parent,
 * and resolves its two import flags. The static getters fetch this class's instance from the
 * project's current code style. isUseNodeResolution and isUseAbsolutePath resolve GLOBAL against
 * the application-wide JSApplicationSettings. The setters store only TRUE or FALSE, never GLOBAL.
 */
package com.intellij.lang.typescript.formatter;

import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;

import org.jetbrains.annotations.NotNull;

public class TypeScriptCodeStyleSettings extends JSCodeStyleSettings {
  protected TypeScriptCodeStyleSettings(final CodeStyleSettings container) {
    super("TypeScriptCodeStyleSettings", container);

  }

  public static TypeScriptCodeStyleSettings getTypeScriptSettings(Project project) {
    // The cast relies on getCustomSettings returning the instance registered for the requested
    // class.
    return (TypeScriptCodeStyleSettings)CodeStyleSettingsManager.getInstance(project).getCurrentSettings().getCustomSettings(TypeScriptCodeStyleSettings.class);
  }

  /** The TypeScript code style settings that apply to the element: those of its project. */
  public static TypeScriptCodeStyleSettings getTypeScriptSettings(@NotNull com.intellij.psi.PsiElement element) {
    return getTypeScriptSettings(element.getProject());
  }

  public void setNodeResolution(boolean value) {
    // An explicit value detaches this flag from the application setting, since GLOBAL is never
    // written here.
    IMPORT_USE_NODE_RESOLUTION = value ? BooleanWithGlobalOption.TRUE : BooleanWithGlobalOption.FALSE;
  }

  public static boolean isUseNodeResolution(@NotNull Project project) {
    final TypeScriptCodeStyleSettings settings = getTypeScriptSettings(project);
    final BooleanWithGlobalOption setting = settings.IMPORT_USE_NODE_RESOLUTION;

    // With GLOBAL and the application option on, the result is true; an explicit TRUE or FALSE
    // decides regardless of the application setting.
    return setting == BooleanWithGlobalOption.GLOBAL ? JSApplicationSettings.getInstance().isUseNodeModulesResolutionImports() : setting.toBoolean();
  }

  public void setUseAbsolutePath(boolean value) {
    IMPORT_PREFER_ABSOLUTE_PATH = value ? BooleanWithGlobalOption.TRUE : BooleanWithGlobalOption.FALSE;
  }

  public static boolean isUseAbsolutePath(@NotNull Project project) {
    final TypeScriptCodeStyleSettings settings = getTypeScriptSettings(project);
    final BooleanWithGlobalOption setting = settings.IMPORT_PREFER_ABSOLUTE_PATH;

    // This resolves in the same way as isUseNodeResolution, using the application's
    // absolute-config-path option for GLOBAL.
    return setting == BooleanWithGlobalOption.GLOBAL ? JSApplicationSettings.getInstance().isUseAbsoluteConfigPath() : setting.toBoolean();
  }
}
