package com.intellij.javascript.testing.vitest;

import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/** The Vitest package: how it is found among the project's dependencies and which file of it node runs. */
public final class VitestUtil {
  public static final String PACKAGE_NAME = "vitest";
  public static final NodePackageDescriptor PKG_DESCRIPTOR = new NodePackageDescriptor(PACKAGE_NAME);

  /** The launcher Vitest packages ship, used when package.json declares no binary. */
  private static final String DEFAULT_MAIN_JS = "vitest.mjs";

  private VitestUtil() {
  }

  /**
   * The script node runs: the binary the package's package.json declares under its own name, else vitest.mjs in the
   * package directory.
   */
  public static @NotNull File getVitestMainJsFile(@NotNull NodePackage pkg) throws ExecutionException {
    VirtualFile pkgDir = LocalFileSystem.getInstance().findFileByPath(pkg.getSystemIndependentPath());
    if (pkgDir != null && pkgDir.isValid()) {
      VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(pkgDir);
      String binPath = packageJson != null ? PackageJsonData.getOrCreate(packageJson).getBinPath() : null;
      if (binPath != null) {
        File bin = new File(pkg.getSystemDependentPath(), binPath);
        if (bin.isFile()) return bin;
      }
    }
    File main = new File(pkg.getSystemDependentPath(), DEFAULT_MAIN_JS);
    if (main.isFile()) return main;
    throw new ExecutionException("Cannot find bin file for '" + PACKAGE_NAME + "' package in " + pkg.getSystemDependentPath());
  }
}
