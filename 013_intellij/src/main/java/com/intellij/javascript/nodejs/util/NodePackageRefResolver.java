/*
 * Resolves a package reference to a Node package, preferring the package the reference fixes
 * itself and otherwise finding it by name among the globally installed modules of a local
 * interpreter. Lookups by name are cached per interpreter, and the cache is emptied whenever a
 * different local interpreter is used, so callers may switch interpreters freely.
 */
package com.intellij.javascript.nodejs.util;

import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageRefResolver {

  /**
   * May be null, in which case the one-argument resolve only succeeds for references with a
   * constant package.
   */
  private final Supplier<NodeJsInterpreter> myInterpreterSupplier;
  /**
   * Maps reference names to packages found for myCacheInterpreter.
   */
  private final Map<String, NodePackage> myCache = ContainerUtil.newHashMap();
  /**
   * The interpreter the cache entries belong to.
   */
  private NodeJsLocalInterpreter myCacheInterpreter;

  public NodePackageRefResolver(@Nullable Supplier<NodeJsInterpreter> interpreterSupplier) {
    myInterpreterSupplier = interpreterSupplier;
  }

  /**
   * Returns the reference's constant package if it has one, else asks the supplier for an
   * interpreter on every call and resolves by name.
   */
  @Nullable
  public NodePackage resolve(@NotNull NodePackageRef ref) {
    NodePackage pkg = ref.getConstantPackage();
    if (pkg != null) {
      return pkg;
    }

    return resolve(ref, myInterpreterSupplier != null ? myInterpreterSupplier.get() : null);
  }

  /** As {@link #resolve(NodePackageRef)}, with the given interpreter in place of the supplier's. */
  @Nullable
  public NodePackage resolve(@NotNull NodePackageRef ref, @Nullable NodeJsInterpreter interpreter) {
    NodePackage pkg = ref.getConstantPackage();
    if (pkg != null) {
      return pkg;
    }
    // Only local interpreters have a global modules directory to search, so any other kind
    // resolves to null.
    NodeJsLocalInterpreter localInterpreter = NodeJsLocalInterpreter.tryCast(interpreter);
    if (localInterpreter == null) {
      return null;
    }
    // Entries found under another interpreter's global directory would be wrong here.
    if (!localInterpreter.equals(myCacheInterpreter)) {
      myCache.clear();
    }
    myCacheInterpreter = localInterpreter;
    String name = ref.getReferenceName();
    // A blank name is rejected before the cache is touched, so it never gets an entry.
    if (StringUtil.isEmptyOrSpaces(name)) {
      return null;
    }
    // A name that was not found is stored as null and so is searched for again on the next call.
    pkg = myCache.get(name);
    if (pkg == null) {
      pkg = findGlobalPackage(localInterpreter, name);
      myCache.put(name, pkg);
    }
    return pkg;
  }

  @Nullable
  private static NodePackage findGlobalPackage(@NotNull NodeJsLocalInterpreter interpreter, @NotNull String pkgName) {
    VirtualFile globalNodeModulesDir = interpreter.getGlobalNodeModulesVirtualDir();
    if (globalNodeModulesDir != null) {
      List<CompletionModuleInfo> modules = ContainerUtil.newArrayList();
      // Only the first match is used, and only if it has a file.
      NodeModuleSearchUtil.findModuleWithNameInDirectory(modules, globalNodeModulesDir, ModuleType.GLOBALLY_INSTALLED, pkgName);
      CompletionModuleInfo item = ContainerUtil.getFirstItem(modules);
      //noinspection ConstantConditions
      if (item != null && item.getVirtualFile() != null) {
        //noinspection ConstantConditions
        return new NodePackage(item.getVirtualFile().getPath());
      }
    }
    return null;
  }
}
