/*
 * Supplies a TypeScriptConfig for a project that has no parsed tsconfig, and answers every option
 * query with a fixed default. A new in-memory tsconfig.json acts as the config file, and the
 * guessed project directory acts as its base, so callers that need a file or directory still get
 * non-null values. Inclusion checks answer false and collection getters return empty lists. Import
 * resolution goes through an import structure and a resolver that find nothing. Only getInclude
 * and getResolveContext build objects from this config, and each builds a new one on every call.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigDirectoryInclude;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Config with empty/default options
 */
public class TypeScriptPlainConfigImpl implements TypeScriptConfig {

  /**
   * Holds no state, so one instance is shared by every config: it has no root or output files,
   * resolves no module, and matches no file to an include pattern.
   */
  private static final TypeScriptFileImports TEST_FILE_IMPORTS = new TypeScriptFileImports() {
    @NotNull
    @Override
    public Set<VirtualFile> getRootFiles() {
      return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<VirtualFile> getOutFiles(@NotNull VirtualFile file) {
      return Collections.emptySet();
    }

    @Nullable
    @Override
    public VirtualFile resolveFile(@NotNull String moduleName, @NotNull VirtualFile containingFile) {
      return null;
    }

    @Override
    public boolean includesInPattern(@NotNull VirtualFile file) {
      return false;
    }
  };
  /**
   * The guessed project directory, or an in-memory file named "root" when none can be guessed;
   * getConfigDirectory returns it.
   */
  private final VirtualFile myBaseDirectory;
  /**
   * Created per instance, so each plain config has its own file object even though every one is
   * named tsconfig.json.
   */
  private final LightVirtualFile myFile;

  public TypeScriptPlainConfigImpl(@NotNull Project project) {
    myFile = new LightVirtualFile("tsconfig.json");
    final VirtualFile dir = ProjectUtil.guessProjectDir(project);
    // The fallback keeps getConfigDirectory non-null, as its annotation requires, for a project
    // whose directory cannot be guessed.
    myBaseDirectory = dir != null ? dir : new LightVirtualFile("root");
  }

  @Override
  public boolean isDirectoryBased() {
    return true;
  }

  @NotNull
  @Override
  public VirtualFile getConfigFile() {
    return myFile;
  }

  @NotNull
  @Override
  public VirtualFile getConfigDirectory() {
    return myBaseDirectory;
  }

  @NotNull
  @Override
  public Collection<JSModulePathSubstitution> getPaths() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<PsiFileSystemItem> getRootDirs() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public LanguageTarget getLanguageTarget() {
    // Fixed at ES5 whatever the project contains.
    return LanguageTarget.ES5;
  }

  @Nullable
  @Override
  public VirtualFile getBaseUrl() {
    return null;
  }

  @Nullable
  @Override
  public String getOutDirectory() {
    return null;
  }

  @Override
  public boolean hasErrors() {
    return false;
  }

  @Override
  public boolean isInlineSourceMap() {
    return false;
  }

  @Override
  public boolean isSourceMap() {
    return false;
  }

  @NotNull
  @Override
  public Collection<String> getLibNames() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getTypeRoots() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public ModuleResolution getResolution() {
    // Both the declared and the effective resolution report UNKNOWN, so no resolution mode derived
    // from options applies.
    return ModuleResolution.UNKNOWN;
  }

  @NotNull
  @Override
  public ModuleResolution getEffectiveResolution() {
    return ModuleResolution.UNKNOWN;
  }

  @NotNull
  @Override
  public Collection<String> getTypes() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public ModuleTarget getModule() {
    return ModuleTarget.UNKNOWN;
  }

  @Override
  public boolean isIncludedFile(@NotNull VirtualFile file, boolean checkExclude) {
    // No file counts as included, whether checkExclude is true or false.
    return false;
  }

  @Override
  public boolean isFromFileList(@NotNull VirtualFile file) {
    return false;
  }

  @Nullable
  @Override
  public String getRawCompilerOption(@NotNull String name) {
    return null;
  }

  @Override
  public boolean hasExplicitCompileOnSave() {
    return false;
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getRootDirsFiles() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<String> getExcludePatterns() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<String> getIncludePatterns() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getFileList() {
    return ContainerUtil.emptyList();
  }

  @Override
  public boolean hasFilesList() {
    return false;
  }

  @Override
  public boolean hasIncludesList() {
    return false;
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getDependencies() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public TypeScriptFileInclude getInclude() {
    // Wraps this config in a new include object on each call, so two calls never return the same
    // instance.
    return new TypeScriptConfigDirectoryInclude(this);
  }

  @NotNull
  @Override
  public TypeScriptImportResolveContext getResolveContext() {
    // Built on the in-memory config file, with a new context on each call.
    return new TypeScriptImportSimpleResolveContextImpl(getConfigFile());
  }

  @Override
  public boolean allowJs() {
    return false;
  }

  @Override
  public boolean suppressExcessPropertyChecks() {
    return false;
  }

  @Override
  public boolean checkJs() {
    return false;
  }

  @Override
  public boolean noImplicitAny() {
    return false;
  }

  @Override
  public boolean noImplicitThis() {
    return false;
  }

  @Override
  public boolean strictNullChecks() {
    return false;
  }

  @Override
  public boolean strictBindCallApply() {
    return false;
  }

  @Override
  public boolean allowSyntheticDefaultImports() {
    // Unlike the other compiler flags here, which all answer false, this one answers true.
    return true;
  }

  @Override
  public boolean noLib() {
    return false;
  }

  @Nullable
  @Override
  public VirtualFile getRootDirFile() {
    return null;
  }

  @Override
  public boolean preserveSymlinks() {
    return false;
  }

  @Nullable
  @Override
  public String jsxFactory() {
    return null;
  }

  @NotNull
  @Override
  public TypeScriptFileImports getConfigImportResolveStructure() {
    // Returns the shared no-op structure instead of building one, so repeated calls get the same
    // object.
    return TEST_FILE_IMPORTS;
  }

  @NotNull
  @Override
  public TypeScriptFileImportsResolver getImportResolver() {
    // A new resolver on each call; it resolves no module but still reports TS_EXTENSIONS as the
    // extensions to try.
    return new TypeScriptFileImportsResolver() {
      @Nullable
      @Override
      public VirtualFile resolveFileModule(@NotNull String moduleName, @NotNull VirtualFile context) {
        return null;
      }

      @NotNull
      @Override
      public String[] getExtensionsWithDot() {
        return TS_EXTENSIONS;
      }

      @Override
      public void processAllFilesInScope(@NotNull GlobalSearchScope includeScope, Processor<VirtualFile> processor) {

      }
    };
  }

  @NotNull
  @Override
  public List<String> getPlugins() {
    return ContainerUtil.emptyList();
  }

  @Override
  public boolean keyofStringsOnly() {
    return false;
  }
}
