/*
 * Binds a Deno release tag to the shared test-app rule, passing the platform's executable file
 * name and delegating fetching and unpacking to DenoDownloader for that version.
 */
package com.intellij.javascript.debugger

import java.nio.file.Path

class DenoAppRule(val version: String): AppRule(relativeDenoPath()) {

  private val downloader = DenoDownloader(version, tempDir)

  companion object {
    val LATEST = DenoAppRule("latest")
    val V_1_46_3 = DenoAppRule("v1.46.3")
    val V_1_11_0 = DenoAppRule("v1.11.0")
    val V_1_10_3 = DenoAppRule("v1.10.3")
  }

  fun executeBefore() {
    before()
  }

  override fun downloadAndUnpack(): Path {
    return downloader.downloadAndUnpack()
  }

}
