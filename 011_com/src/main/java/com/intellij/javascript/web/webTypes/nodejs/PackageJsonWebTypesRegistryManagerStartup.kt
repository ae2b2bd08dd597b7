/*
 * Looks up the PackageJsonWebTypesRegistryManager service when a project starts up.
 */
package com.intellij.javascript.web.webTypes.nodejs

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity

// Force creating the PackageJsonWebTypesRegistryManager service on startup
class PackageJsonWebTypesRegistryManagerStartup : StartupActivity {
  override fun runActivity(project: Project) {
    if (project.getService(PackageJsonWebTypesRegistryManager::class.java) == null) {
      // error throws IllegalStateException, and the message names the service class and its class
      // loader.
      error("Cannot find service ${PackageJsonWebTypesRegistryManager::class.java.name} in $project (classloader=${PackageJsonWebTypesRegistryManager::class.java.classLoader}")
    }
  }
}
