/*
 * Supplies the JavaScript stub definition: the version comes from JSStubVersionUtil, stubs are
 * built by JSFileStubBuilder, and only files that JavaScriptIndex accepts get stubs.
 */
package com.intellij.lang.javascript.stubs

import com.intellij.lang.javascript.index.JavaScriptIndex
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubBuilder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.StubBuilder

class JSStubDefinitionImpl : JSStubDefinition {
  override fun getStubVersion(): Int {
    return JSStubVersionUtil.getVersion()
  }

  override fun getBuilder(): StubBuilder = JSFileStubBuilder()

  override fun shouldBuildStubFor(file: VirtualFile): Boolean {
    return JavaScriptIndex.isAcceptableFile(file)
  }
}
