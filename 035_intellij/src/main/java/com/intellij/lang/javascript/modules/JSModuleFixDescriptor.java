/*
 * Describes one import fix: its module system, the specifier path, the target file, and the names
 * and import kind held by the ES6 base info. equals and hashCode combine the base fields with
 * these three, which lets JSModuleFixCreator deduplicate descriptors. The missing-member flag can
 * be set after construction and is not part of equality.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSModuleFixDescriptor extends ES6ImportPsiUtil.CreateImportExportInfo {
  public enum ModuleType { COMMONJS, ES6, AMD }

  private final @NotNull ModuleType myModuleType;
  private final @NotNull String myFromPath;
  private final @NotNull VirtualFile myFromFile;

  public JSModuleFixDescriptor(@NotNull ModuleType moduleType,
                               @NotNull String fromPath,
                               @NotNull VirtualFile file,
                               @Nullable String importedName,
                               @Nullable String exportedName,
                               boolean isFlowType,
                               @NotNull ES6ImportPsiUtil.ImportExportType type) {
    // The base constructor takes the exported name before the imported name, the reverse of this
    // constructor's parameter order.
    super(exportedName, importedName, type, true, isFlowType);
    myModuleType = moduleType;
    myFromPath = fromPath;
    myFromFile = file;
  }

  /** Set by the searcher when the fix imports a member of the module rather than the module itself. */
  private boolean myModuleElementIsMissing;

  /**
   * One-way setter with no reset; the flag is outside equals and hashCode, so marking a descriptor
   * does not change how it deduplicates.
   */
  public void moduleElementIsMissing() {
    myModuleElementIsMissing = true;
  }

  public boolean isModuleElementIsMissing() {
    return myModuleElementIsMissing;
  }

  public @NotNull ModuleType getModuleType() {
    return myModuleType;
  }

  public @NotNull String getFromPath() {
    return myFromPath;
  }

  public @NotNull VirtualFile getFromFile() {
    return myFromFile;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    if    (!super.equals(o)){ return false; }

    JSModuleFixDescriptor that = (JSModuleFixDescriptor)o;

    if (myModuleType != that.myModuleType) return false;
    if (!myFromPath.equals(that.myFromPath)) return false;
    if (!myFromFile.equals(that.myFromFile)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so equal descriptors get equal hashes.
    int result = myModuleType.hashCode();
    result = 31 * result + super.hashCode();
    result = 31 * result + myFromPath.hashCode();
    result = 31 * result + myFromFile.hashCode();
    return result;
  }

  @Override
  public boolean shouldCreateImportTypeOnly() {
    return isTypeContext();
  }
}
