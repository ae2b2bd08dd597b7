/*
 * Passes every call straight to NpmUtil and returns its answer unchanged, so this class and
 * NpmUtil always agree. It keeps no state of its own.
 */
package com.intellij.javascript.nodejs.util;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The package manager (npm, yarn, pnpm) side of {@link NpmUtil}: its package descriptor, the project reference, and
 * resolving a reference to a package.
 */
public final class NodePackageManagerUtil {
  /**
   * The very same descriptor object as NpmUtil.DESCRIPTOR, so comparing against either one gives
   * the same result.
   */
  public static final NodePackageDescriptor DESCRIPTOR = NpmUtil.DESCRIPTOR;

  /**
   * The class holds only static members and is never instantiated.
   */
  private NodePackageManagerUtil() {
  }

  public static boolean isProjectPackageManagerPackageRef(@NotNull NodePackageRef packageRef) {
    return NpmUtil.isProjectPackageManagerPackageRef(packageRef);
  }

  /**
   * The interpreter may be null and is handed on as it is. The result is whatever
   * NpmUtil.resolveRef gives, null included.
   */
  public static @Nullable NodePackage resolveRef(@NotNull NodePackageRef ref, @NotNull Project project,
                                                 @Nullable NodeJsInterpreter interpreter) {
    return NpmUtil.resolveRef(ref, project, interpreter);
  }

  /**
   * Takes a reference to a package manager package and asks NpmUtil whether it counts as
   * yarn-like.
   */
  public static boolean isYarnAlikePackageRef(@NotNull NodePackageRef packageManagerPkgRef) {
    return NpmUtil.isYarnAlikePackageRef(packageManagerPkgRef);
  }

  /**
   * Asks the same question as the method above, but for a package that has already been resolved.
   */
  public static boolean isYarnAlikePackage(@NotNull NodePackage packageManagerPkg) {
    return NpmUtil.isYarnAlikePackage(packageManagerPkg);
  }
}
