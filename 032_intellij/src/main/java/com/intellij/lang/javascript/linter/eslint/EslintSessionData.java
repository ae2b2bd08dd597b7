package com.intellij.lang.javascript.linter.eslint;

import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Everything one ESLint run on one file needs: the interpreter and package, the directory ESLint
 * runs in, the file with the text to lint, and the config, rules directory and options from the
 * settings.
 */
public final class EslintSessionData {
  /** The config files this generation of the integration looks for next to the linted file. */
  private static final String[] CONFIG_FILE_NAMES = {".eslintrc", "package.json"};

  private final NodeJsLocalInterpreter myInterpreter;
  private final EslintPackage myEslintPackage;
  private final VirtualFile myWorkingDirectory;
  private final VirtualFile myFileToLint;
  private final String myFileToLintContent;
  private final VirtualFile mySpecifiedConfigFile;
  private final File myAdditionalRulesDir;
  private final String myExtraOptions;

  public EslintSessionData(@NotNull NodeJsLocalInterpreter interpreter,
                           @NotNull EslintPackage eslintPackage,
                           @NotNull VirtualFile workingDirectory,
                           @NotNull VirtualFile fileToLint,
                           @NotNull String fileToLintContent,
                           @Nullable VirtualFile specifiedConfigFile,
                           @Nullable File additionalRulesDir,
                           @NotNull String extraOptions) {
    myInterpreter = interpreter;
    myEslintPackage = eslintPackage;
    myWorkingDirectory = workingDirectory;
    myFileToLint = fileToLint;
    myFileToLintContent = fileToLintContent;
    mySpecifiedConfigFile = specifiedConfigFile;
    myAdditionalRulesDir = additionalRulesDir;
    myExtraOptions = extraOptions;
  }

  @NotNull
  public NodeJsLocalInterpreter getInterpreter() {
    return myInterpreter;
  }

  @NotNull
  public EslintPackage getEslintPackage() {
    return myEslintPackage;
  }

  @NotNull
  public VirtualFile getWorkingDirectory() {
    return myWorkingDirectory;
  }

  @NotNull
  public VirtualFile getFileToLint() {
    return myFileToLint;
  }

  @NotNull
  public String getFileToLintContent() {
    return myFileToLintContent;
  }

  @Nullable
  public VirtualFile getSpecifiedConfigFile() {
    return mySpecifiedConfigFile;
  }

  @Nullable
  public File getAdditionalRulesDir() {
    return myAdditionalRulesDir;
  }

  @NotNull
  public String getExtraOptions() {
    return myExtraOptions;
  }

  /**
   * The path ESLint is given for the file: relative to the working directory when the file lies
   * under it, else absolute; in the system's separators either way.
   */
  @NotNull
  public String getFileToLintRelativePath() {
    String relativePath = VfsUtilCore.isAncestor(myWorkingDirectory, myFileToLint, true)
                          ? VfsUtilCore.getRelativePath(myFileToLint, myWorkingDirectory, '/')
                          : null;
    return FileUtil.toSystemDependentName(relativePath != null ? relativePath : myFileToLint.getPath());
  }

  /**
   * The config files the run reads: the specified one, and the .eslintrc and package.json files of
   * the linted file's directory and of every directory above it, which ESLint merges.
   */
  @NotNull
  public List<VirtualFile> findConfigs() {
    List<VirtualFile> configs = new ArrayList<>();
    if (mySpecifiedConfigFile != null) {
      configs.add(mySpecifiedConfigFile);
    }
    for (VirtualFile dir = myFileToLint.getParent(); dir != null; dir = dir.getParent()) {
      for (String name : CONFIG_FILE_NAMES) {
        VirtualFile config = dir.findChild(name);
        if (config != null && !config.isDirectory()) {
          configs.add(config);
        }
      }
    }
    return configs;
  }
}
