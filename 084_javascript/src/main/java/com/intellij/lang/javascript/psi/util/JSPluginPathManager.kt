package com.intellij.lang.javascript.psi.util

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.PluginPathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object JSPluginPathManager {
  /**
   * Resolves [resourceName] of the plugin owning [pluginClass].
   *
   * In unit test mode, when running from sources or from a dev build, the resource is first looked
   * up below the plugin home at [relativePathFromPluginsDirectoryToResourceRoot], if that is given.
   * Otherwise, or if nothing exists there, the packaged plugin resource is used.
   *
   * @throws IOException if the resource cannot be found
   */
  @JvmStatic
  @Throws(IOException::class)
  fun getPluginResource(
    pluginClass: Class<*>,
    resourceName: String,
    relativePathFromPluginsDirectoryToResourceRoot: String?,
  ): Path {
    // In tests, from sources or in a dev build, try the resource in the source tree first.
    if (
      relativePathFromPluginsDirectoryToResourceRoot != null &&
      (application.isUnitTestMode ||
        PluginManagerCore.isRunningFromSources() ||
        AppMode.isRunningFromDevBuild())
    ) {
      // The relative root and the resource name are joined under the plugin home, e.g. "a/b" and
      // "c.js" give the path a/b/c.js there.
      val sourceFile =
        PluginPathManager.getPluginHome(
          "${relativePathFromPluginsDirectoryToResourceRoot}/${resourceName}"
        )
          .toPath()
      if (Files.exists(sourceFile)) {
        return sourceFile
      }
      // A missing source copy is only logged, and the lookup falls through to the packaged
      // resource.
      Logger.getInstance(JSPluginPathManager::class.java).warn("Cannot find $sourceFile")
    }

    // If both lookups fail, an IOException is thrown, so callers never get a null path.
    return PluginPathManager.getPluginResource(pluginClass, resourceName)?.toPath()
      ?: throw IOException("Cannot find $resourceName")
  }

  /**
   * @deprecated Use [getPluginResource] instead
   */
  @JvmStatic
  @Deprecated(
    "Use getPluginResource instead",
    replaceWith =
      ReplaceWith(
        "JSPluginPathManager.getPluginResource(pluginClass, resourceName, " +
          "relativePathFromPluginsDirectoryToResourceRoot)"
      ),
  )
  /**
   * Resolves exactly as getPluginResource does, then converts the result to a File.
   */
  @Throws(IOException::class)
  fun getPluginResourceOrSource(
    pluginClass: Class<*>,
    resourceName: String,
    relativePathFromPluginsDirectoryToResourceRoot: String?,
  ): File =
    getPluginResource(pluginClass, resourceName, relativePathFromPluginsDirectoryToResourceRoot)
      .toFile()
}
