package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.config.JSImportSimpleResolveContextImpl;
import com.intellij.lang.javascript.frameworks.modules.JSDirectorySearchProcessor;
import com.intellij.lang.javascript.modules.JSFileResolveRootsProvider;
import com.intellij.lang.typescript.modules.TypeScriptNodeSearchProcessor;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Module resolution for a file no config covers: names resolve from the file's folder with the default settings
 * (no path mappings, base url or root dirs, TypeScript files only).
 */
public final class TypeScriptImportSimpleResolveContextImpl extends JSImportSimpleResolveContextImpl
  implements TypeScriptImportResolveContext {

  public TypeScriptImportSimpleResolveContextImpl(@NotNull VirtualFile file) {
    super(file);
  }

  @NotNull
  @Override
  protected JSFileResolveRootsProvider createProvider() {
    return new TypeScriptFileReferenceRootsProvider(this);
  }

  @Override
  public boolean allowJs() {
    return false;
  }

  @NotNull
  @Override
  public JSDirectorySearchProcessor getNodeModuleSearchProcessor() {
    return TypeScriptNodeSearchProcessor.TS_PROCESSOR;
  }
}
