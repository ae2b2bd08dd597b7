package com.intellij.lang.javascript.stubs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.StubBuilder

/**
 * How JavaScript files get their stubs: the stub version, the builder, and which files get stubs.
 */
interface JSStubDefinition {
  fun getStubVersion(): Int

  fun getBuilder(): StubBuilder

  fun shouldBuildStubFor(file: VirtualFile): Boolean
}
