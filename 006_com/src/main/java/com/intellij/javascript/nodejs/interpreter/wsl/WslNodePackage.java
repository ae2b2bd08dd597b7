package com.intellij.javascript.nodejs.interpreter.wsl;

import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A package whose path lies inside a WSL distribution; its files are not checked on this machine. */
public class WslNodePackage extends NodePackage {
  public WslNodePackage(@NotNull String path) {
    super(path);
  }

  /** The package a reference names for a WSL interpreter: a constant package's path taken as a WSL path, else null. */
  public static @Nullable NodePackage resolvePackageRefAsWsl(@NotNull WslNodeInterpreter interpreter, @NotNull NodePackageRef ref) {
    NodePackage pkg = ref.getConstantPackage();
    return pkg != null ? new WslNodePackage(pkg.getSystemIndependentPath()) : null;
  }
}
