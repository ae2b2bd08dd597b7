package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.util.ArrayUtil;
import org.jetbrains.annotations.NotNull;

/** Makes the module descriptors of import paths and the extension settings they are written with. */
public final class JSModuleDescriptorFactory {
  private JSModuleDescriptorFactory() {
  }

  /**
   * The setting for an import that must spell out the extension of a file with the extension (with its dot):
   * a TypeScript file is named by the JavaScript file it compiles to, any other file by its own extension.
   */
  public static @NotNull JSModuleNameInfo.ExtensionSettings toExplicitJSExtensionSetting(@NotNull String extensionWithDot) {
    boolean typeScript = ArrayUtil.contains(extensionWithDot, TypeScriptUtil.TYPESCRIPT_EXTENSIONS) ||
                         ".mts".equals(extensionWithDot) || ".cts".equals(extensionWithDot);
    return typeScript
           ? JSModuleNameInfo.ExtensionSettings.FORCE_JS_EXTENSION
           : JSModuleNameInfo.ExtensionSettings.FORCE_EXTENSION;
  }
}
