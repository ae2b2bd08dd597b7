/*
 * Reads web-types declared in a package.json into a package scope, with files on disk and services
 * from the plugin registry. scopeFor wraps the package.json in a DiskFile, builds the scope with a
 * pointer back to itself and then runs the reconcile and update step. The tests check what that
 * step leaves in webTypes, registeredWebTypes and nodeModulesWithoutWebTypes, how web-types
 * sources resolve to file or module locations, and that the startup activity registers the
 * manager. DiskFile gives the scope a VirtualFile view of a real path, so parents, children and
 * equality work without the IDE's file system.
 */
package com.intellij.javascript.web.webTypes.nodejs

import com.intellij.ide.plugins.PluginDescriptorRegistry
import com.intellij.model.Pointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.webSymbols.webTypes.WebTypesSymbol
import com.intellij.webSymbols.webTypes.json.SourceSymbol
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class NodeWebTypesTest {

  /**
   * Every service the code under test asks this project for comes from the plugin registry at
   * project level.
   */
  private val project: Project = object : Project {
    override fun <T> getService(serviceClass: Class<T>): T =
      PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "project")
  }

  /**
   * Creates the parent directories first, so paths such as "src/card.js" or "broken/package.json"
   * can be written at once.
   */
  private fun write(dir: Path, name: String, text: String) {
    val file = dir.resolve(name)
    Files.createDirectories(file.parent)
    Files.writeString(file, text)
  }

  private fun scopeFor(dir: Path): PackageJsonWebSymbolsScopeImpl {
    val packageJson: VirtualFile = DiskFile(dir.resolve("package.json"))
    // lateinit lets the pointer lambda refer to the scope that is being built by this same
    // statement.
    lateinit var scope: PackageJsonWebSymbolsScopeImpl
    scope = PackageJsonWebSymbolsScopeImpl(project, packageJson) { Pointer.hardPointer(scope) }
    // What the registry manager does for each package.json of the project on a refresh.
    scope.reconcile(scope.packagesInfo).runUpdates()
    return scope
  }

  @Test
  fun packageJsonWebTypesAreReadIntoTheScope(@TempDir dir: Path) {
    // The web-types path is relative to the package.json's directory.
    write(dir, "package.json", """{"name": "my-lib", "version": "1.2.0", "web-types": "./web-types.json"}""")
    write(dir, "src/card.js", "export default class Card {}\n")
    write(dir, "web-types.json", """
      {"name": "my-lib", "version": "1.2.0", "framework": "vue",
       "contributions": {"html": {"elements": [
         {"name": "my-button", "source": {"symbol": "MyButton"}},
         {"name": "my-card", "source": {"file": "./src/card.js", "offset": 15}}
       ]}}}""".trimIndent())

    val scope = scopeFor(dir)

    // single() fails unless exactly one web-types file was read, and splits that entry into its
    // content and origin.
    val (webTypes, origin) = scope.webTypes.entries.single()
    assertEquals("my-lib", webTypes.name)
    assertEquals("vue", origin.framework)
    assertEquals("1.2.0", origin.version)
    val elements = webTypes.contributions.get("html", "elements")
    assertEquals(listOf("my-button", "my-card"), elements.map { it.name })
    // A symbol without a module is an export of the package itself.
    assertEquals(WebTypesSymbol.ModuleExport("my-lib", "MyButton"), origin.resolveSourceLocation(elements[0].source!!))
    // A source with a file and an offset resolves to that file, relative to the package, and keeps
    // the offset, here 15 in src/card.js.
    val offset = origin.resolveSourceLocation(elements[1].source!!) as WebTypesSymbol.FileOffset
    assertEquals(15, offset.offset)
    assertEquals("card.js", offset.findFile()?.name)
    assertTrue(scope.nodeModulesWithoutWebTypes.isEmpty())
  }

  @Test
  fun sourcesAreLocatedByTheirKind() {
    val context = emptyList<VirtualFile>()
    // A symbol whose module part is a relative path becomes an export of that file, given with the
    // context files.
    assertEquals(WebTypesSymbol.FileExport("./lib/index.js", "Button", context),
                 PackageJsonSourceLocationResolver.getSymbolLocation(SourceSymbol("./lib/index.js", "Button"), "pkg", context))
    // A bare module name becomes an export of that module, not of the package "pkg".
    assertEquals(WebTypesSymbol.ModuleExport("other", "Button"),
                 PackageJsonSourceLocationResolver.getSymbolLocation(SourceSymbol("other", "Button"), "pkg", context))
    // A source without a symbol name resolves to nothing.
    assertNull(PackageJsonSourceLocationResolver.getSymbolLocation(SourceSymbol("other", null), "pkg", context))
  }

  @Test
  fun brokenOrMissingWebTypesFileAddsNothing(@TempDir dir: Path) {
    // The package.json points at a file that is not valid JSON.
    write(dir, "broken/package.json", """{"name": "broken", "web-types": "web-types.json"}""")
    write(dir, "broken/web-types.json", "{ not json")
    // The package.json points at a file that does not exist.
    write(dir, "missing/package.json", """{"name": "missing", "web-types": "absent.json"}""")

    val broken = scopeFor(dir.resolve("broken"))
    assertTrue(broken.webTypes.isEmpty())
    // Even with nothing read, the scope registers one set of contributions for the package.json.
    val contributions = broken.registeredWebTypes.values.single()
    // The unreadable file is tracked, so it is read again once it changes.
    assertEquals(1, contributions.packageWebTypes.size)

    val missing = scopeFor(dir.resolve("missing"))
    assertTrue(missing.webTypes.isEmpty())
    // A missing file leaves nothing to track, unlike the broken one above.
    assertTrue(missing.registeredWebTypes.values.single().packageWebTypes.isEmpty())
  }

  @Test
  fun startupCreatesTheRegistryManager() {
    // The startup activity must register the manager as a project service for the lookup below to
    // find it.
    PackageJsonWebTypesRegistryManagerStartup().runActivity(project)
    val manager = project.getService(PackageJsonWebTypesRegistryManager::class.java)
    assertNotNull(manager)
    // A fresh temporary directory, so no package.json is found for it.
    val dir = DiskFile(Files.createTempDirectory("no-package"))
    // With no package.json known, the rules come from the embedded default scope.
    val providers = PackageJsonWebTypesRegistryManager.NodeJSWebSymbolsQueryConfigurator().getContextRulesProviders(project, dir)
    // The single provider is not a package scope, since no package.json applies here.
    assertFalse(providers.single() is PackageJsonWebSymbolsScopeImpl)
    assertTrue(PackageJsonWebTypesRegistryManager.getNodeModulesWithoutWebTypes(project, dir).isEmpty())
  }

  /** A file on disk as the host's file system would show it (the stand-in host has none). */
  private class DiskFile(private val path: Path) : VirtualFile() {
    /**
     * The root path has no file name, so the whole path serves as its name.
     */
    override fun getName(): String = path.fileName?.toString() ?: path.toString()
    override fun getPath(): String = path.toString()
    /**
     * Above the root there is no parent, which ends upward searches.
     */
    override fun getParent(): VirtualFile? = path.parent?.let { DiskFile(it) }
    override fun isDirectory(): Boolean = Files.isDirectory(path)
    override fun isValid(): Boolean = Files.exists(path)
    /**
     * A missing file reports 0 as its time stamp instead of throwing.
     */
    override fun getTimeStamp(): Long = if (Files.exists(path)) Files.getLastModifiedTime(path).toMillis() else 0
    /**
     * The directory stream is closed by use once the children are collected; a file that is not a
     * directory has none.
     */
    override fun getChildren(): Array<VirtualFile> =
      if (Files.isDirectory(path)) Files.list(path).use { list -> list.map { DiskFile(it) as VirtualFile }.toList().toTypedArray() }
      else EMPTY_ARRAY
    /**
     * getParent and getChildren make new objects on each call, so equality by path keeps two views
     * of one file equal.
     */
    override fun equals(other: Any?): Boolean = other is DiskFile && other.path == path
    override fun hashCode(): Int = path.hashCode()
  }
}
