/*
 * Takes a snapshot of a TypeScriptConfig's module-resolution settings when constructed and serves
 * them through the TypeScriptImportResolveContext getters. Each field is read once from the
 * config, so later changes to that config are not seen by an existing instance. The type roots,
 * types and module resolution mode have no getter here, yet all ten snapshot fields take part in
 * equals and hashCode. So two contexts built from configs with the same settings compare equal
 * even when they are separate objects.
 */
package com.intellij.lang.typescript.tsconfig

import com.intellij.lang.javascript.frameworks.modules.JSDirectorySearchProcessor
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution
import com.intellij.lang.javascript.modules.JSFileResolveRootsProvider
import com.intellij.lang.typescript.modules.TypeScriptNodeSearchProcessor
import com.intellij.openapi.vfs.VirtualFile

class TypeScriptImportConfigResolveContextImpl(config: TypeScriptConfig) : TypeScriptImportResolveContext {
  private val myRootDirs: Collection<VirtualFile> = config.getRootDirsFiles()
  private val myPreserveSymlinks: Boolean = config.preserveSymlinks()
  private val myTypeRoots: Collection<VirtualFile> = config.getTypeRoots()
  private val myTypes: Collection<String> = config.getTypes()
  private val myAllowJs: Boolean = config.allowJs()
  private val myBaseUrl: VirtualFile? = config.getBaseUrl()
  private val myContainingDirectory: VirtualFile = config.getConfigDirectory()
  private val myPathsMappings: Collection<JSModulePathSubstitution> = config.getPaths()
  private val myModuleResolution: TypeScriptConfig.ModuleResolution = config.getEffectiveResolution()
  private val myModuleSuffixes: Collection<String> = config.moduleSuffixes
  /**
   * Declared last because it receives this: all other fields are already assigned when the
   * provider is constructed.
   */
  private val myRootsProvider: JSFileResolveRootsProvider = TypeScriptFileReferenceRootsProvider(this)

  override fun getRootDirs(): Collection<VirtualFile> = myRootDirs

  override fun preserveSymlinks(): Boolean = myPreserveSymlinks

  override fun baseUrl(): VirtualFile? = myBaseUrl

  override fun pathsMappings(): Collection<JSModulePathSubstitution> = myPathsMappings

  override fun getModuleSuffixes(): Collection<String> = myModuleSuffixes

  override fun getRootsProvider(): JSFileResolveRootsProvider = myRootsProvider

  override fun allowJs(): Boolean = myAllowJs

  override fun contextDirectory(): VirtualFile = myContainingDirectory

  /**
   * A shared constant, not part of the snapshot, and so left out of equality.
   */
  override fun getNodeModuleSearchProcessor(): JSDirectorySearchProcessor = TypeScriptNodeSearchProcessor.TS_PROCESSOR

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Requires the exact same runtime class, so an instance never equals another
    // TypeScriptImportResolveContext implementation.
    if (javaClass != other?.javaClass) return false

    other as TypeScriptImportConfigResolveContextImpl

    // Compares every snapshot field except the roots provider, which is built from this and has no
    // equality of its own here.
    if (myRootDirs != other.myRootDirs) return false
    if (myPreserveSymlinks != other.myPreserveSymlinks) return false
    if (myTypeRoots != other.myTypeRoots) return false
    if (myTypes != other.myTypes) return false
    if (myAllowJs != other.myAllowJs) return false
    if (myBaseUrl != other.myBaseUrl) return false
    if (myContainingDirectory != other.myContainingDirectory) return false
    if (myPathsMappings != other.myPathsMappings) return false
    if (myModuleResolution != other.myModuleResolution) return false
    if (myModuleSuffixes != other.myModuleSuffixes) return false

    return true
  }

  /**
   * Combines the same ten fields as equals with the usual 31 multiplier, so equal instances hash
   * equally; a null base URL contributes 0.
   */
  override fun hashCode(): Int {
    var result = myRootDirs.hashCode()
    result = 31 * result + myPreserveSymlinks.hashCode()
    result = 31 * result + myTypeRoots.hashCode()
    result = 31 * result + myTypes.hashCode()
    result = 31 * result + myAllowJs.hashCode()
    result = 31 * result + (myBaseUrl?.hashCode() ?: 0)
    result = 31 * result + myContainingDirectory.hashCode()
    result = 31 * result + myPathsMappings.hashCode()
    result = 31 * result + myModuleResolution.hashCode()
    result = 31 * result + myModuleSuffixes.hashCode()
    return result
  }
}
