/*
 * Merges a tsconfig with the config it extends, and answers each query from the child config when
 * it sets the value and from the parent otherwise. Compiler options are chosen through
 * getConfigForCompilerOption. The include, exclude and files lists and compileOnSave each use
 * their own presence check. The config file, directory and errors come from the child alone, and
 * dependencies are joined from both. The two references are set once in the constructor and never
 * change.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TypeScriptExtendedConfigImpl extends TypeScriptConfigBase {
  /**
   * The child config's own parsed content; its file and directory identify this merged config.
   */
  @NotNull
  private final TypeScriptConfigImpl mySimpleConfig;
  /**
   * The extended config, consulted for every value the child leaves unset.
   */
  @NotNull
  private final TypeScriptConfig myParent;

  TypeScriptExtendedConfigImpl(@NotNull TypeScriptConfigImpl simpleConfig, @NotNull TypeScriptConfig parent) {
    mySimpleConfig = simpleConfig;
    myParent = parent;
  }

  // A compiler option set in this config wins over the one inherited from the parent config.
  @NotNull
  private TypeScriptConfig getConfigForCompilerOption(String name) {
    // These are top-level keys, each resolved by its own presence check; with assertions disabled
    // they would reach hasCompilerOption like any other name.
    assert !name.equals("exclude");
    assert !name.equals("include");
    assert !name.equals("files");
    assert !name.equals("compileOnSave");
    assert !name.equals("compilerOptions");
    return mySimpleConfig.hasCompilerOption(name) ? mySimpleConfig : myParent;
  }

  @Override
  public boolean isDirectoryBased() {
    // True only when both sides are directory based, so a single file-based config on either side
    // makes the result false.
    return mySimpleConfig.isDirectoryBased() && myParent.isDirectoryBased();
  }

  @Override
  @NotNull
  public VirtualFile getConfigFile() {
    return mySimpleConfig.getConfigFile();
  }

  @Override
  @NotNull
  public VirtualFile getConfigDirectory() {
    return mySimpleConfig.getConfigDirectory();
  }

  @Override
  @NotNull
  public Collection<JSModulePathSubstitution> getPaths() {
    // The whole paths collection comes from one side and is never merged: once the child sets
    // paths, none of the parent's entries remain.
    return getConfigForCompilerOption("paths").getPaths();
  }

  @Override
  @NotNull
  public Collection<PsiFileSystemItem> getRootDirs() {
    return getConfigForCompilerOption("rootDirs").getRootDirs();
  }

  @Override
  @NotNull
  public LanguageTarget getLanguageTarget() {
    return getConfigForCompilerOption("target").getLanguageTarget();
  }

  @Override
  public @Nullable VirtualFile getBaseUrl() {
    return getConfigForCompilerOption("baseUrl").getBaseUrl();
  }

  @Nullable
  @Override
  public String getOutDirectory() {
    return getConfigForCompilerOption("outDir").getOutDirectory();
  }

  @Override
  public boolean hasErrors() {
    // Only the child's errors are reported here; the parent's hasErrors is not consulted.
    return mySimpleConfig.hasErrors();
  }

  @Override
  public boolean isCompileOnSave() {
    // Reads this config when it sets the value explicitly, otherwise the parent.
    return mySimpleConfig.hasExplicitCompileOnSave() ? mySimpleConfig.isCompileOnSave() : myParent.isCompileOnSave();
  }

  @Override
  public boolean isInlineSourceMap() {
    return getConfigForCompilerOption("inlineSourceMap").isInlineSourceMap();
  }

  @Override
  public boolean isSourceMap() {
    return getConfigForCompilerOption("sourceMap").isSourceMap();
  }

  @Override
  public boolean hasES6Lib() {
    // Both hasES6Lib and getLibNames are keyed on "lib", so they always read from the same config.
    return getConfigForCompilerOption("lib").hasES6Lib();
  }

  @Override
  public Collection<String> getLibNames() {
    return getConfigForCompilerOption("lib").getLibNames();
  }

  @Override
  @NotNull
  public Collection<VirtualFile> getTypeRoots() {
    return getConfigForCompilerOption("typeRoots").getTypeRoots();
  }

  @Override
  @NotNull
  public ModuleResolution getResolution() {
    return getConfigForCompilerOption("moduleResolution").getResolution();
  }

  @Override
  @NotNull
  public Collection<String> getTypes() {
    return getConfigForCompilerOption("types").getTypes();
  }

  @Override
  @NotNull
  public ModuleTarget getModule() {
    return getConfigForCompilerOption("module").getModule();
  }

  @Override
  public boolean isIncludedFile(@NotNull VirtualFile file) {
    // If the child has any include list, the parent's list is ignored, even for a file the parent
    // alone would include.
    return mySimpleConfig.hasIncludesList()
           ? mySimpleConfig.isIncludedFile(file)
           : myParent.isIncludedFile(file);
  }

  @Override
  public boolean isIncludedFile(@NotNull VirtualFile file, boolean checkExclude) {
    return mySimpleConfig.hasIncludesList()
           ? mySimpleConfig.isIncludedFile(file, checkExclude)
           : myParent.isIncludedFile(file, checkExclude);
  }

  @Override
  public boolean isFromFileList(@NotNull VirtualFile file) {
    return mySimpleConfig.hasFilesList()
           ? mySimpleConfig.isFromFileList(file)
           : myParent.isFromFileList(file);
  }

  @Nullable
  @Override
  public String getRawCompilerOption(@NotNull String name) {
    // Any name may be passed, so one of the asserted top-level names fails the assertion here.
    return getConfigForCompilerOption(name).getRawCompilerOption(name);
  }

  @Override
  public boolean hasExplicitCompileOnSave() {
    // True if either side sets the flag, which matches the fallback that isCompileOnSave uses.
    return mySimpleConfig.hasExplicitCompileOnSave()
           || myParent.hasExplicitCompileOnSave();
  }

  @Override
  @NotNull
  public Collection<VirtualFile> getDependencies() {
    // The capacity is only a starting size. The child's dependencies come first, then the
    // parent's, and duplicates are kept.
    List<VirtualFile> files = ContainerUtil.newArrayListWithCapacity(2);
    files.addAll(mySimpleConfig.getDependencies());
    files.addAll(myParent.getDependencies());
    return files;
  }

  @Override
  public boolean allowJs() {
    return getConfigForCompilerOption("allowJs").allowJs();
  }

  @Override
  public boolean checkJs() {
    return getConfigForCompilerOption("checkJs").checkJs();
  }

  @Override
  @NotNull
  public Collection<VirtualFile> getRootDirsFiles() {
    // This uses the same "rootDirs" key as getRootDirs, so both results come from one config.
    return getConfigForCompilerOption("rootDirs").getRootDirsFiles();
  }

  @Override
  @NotNull
  public Collection<String> getExcludePatterns() {
    // The exclude list is chosen on its own test, so the child can replace the parent's exclude
    // list while still using the parent's include list.
    return mySimpleConfig.hasExcludeList() ? mySimpleConfig.getExcludePatterns() : myParent.getExcludePatterns();
  }

  @Override
  @NotNull
  public Collection<String> getIncludePatterns() {
    return mySimpleConfig.hasIncludesList() ? mySimpleConfig.getIncludePatterns() : myParent.getIncludePatterns();
  }

  @Override
  @NotNull
  public Collection<VirtualFile> getFileList() {
    return mySimpleConfig.hasFilesList() ? mySimpleConfig.getFileList() : myParent.getFileList();
  }

  @Override
  public boolean hasFilesList() {
    // True when either side has a files list; getFileList then returns the child's list if it has
    // one, else the parent's.
    return mySimpleConfig.hasFilesList() || myParent.hasFilesList();
  }

  @Override
  public boolean hasIncludesList() {
    return mySimpleConfig.hasIncludesList() || myParent.hasIncludesList();
  }
}
