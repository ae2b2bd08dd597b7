/*
 * Serializes JavaScript file stubs as cached file data followed by a set of referenced paths. When
 * the stub lacks either part, it is taken from the stub's PSI file. deserialize reads the two
 * parts in the order serialize wrote them.
 */
package com.intellij.lang.javascript.stubs.serializers

import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.impl.JSFileBaseImpl
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubImpl
import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.stubs.StubSerializer
import com.intellij.psi.tree.IFileElementType

class JSFileStubSerializer(
  private val fileElementType: IFileElementType,
) : StubSerializer<JSFileStubImpl> {
  /**
   * Builds the id from the language's string form plus ":FILE", so each language gets its own id.
   */
  override fun getExternalId(): String = fileElementType.language.toString() + ":FILE"

  override fun serialize(stub: JSFileStubImpl, dataStream: StubOutputStream) {
    var cachedData = stub.cachedData
    if (cachedData == null) {
      val file = stub.psi as JSFile?

      if (file is JSFileBaseImpl) {
        cachedData = file.getCachedData()
      }
      else {
        cachedData = JSFileCachedData()
        if (file != null) {
          cachedData.applyModuleStatus(file.getModuleStatus())
          cachedData.setTestFileType(file.getTestFileType())
          if (file.hasES6Syntax()) cachedData.setHasES6Syntax()
          if (file.hasJSXSyntax()) cachedData.setHasJSXSyntax()
          if (file.mayHaveTests()) cachedData.setMayHaveTests()
          cachedData.setPragmaFlags(file.getPragmaFlags())
        }
      }
    }
    cachedData!!.serialize(dataStream)
    var referencedPaths = stub.getReferencedPaths()
    // Without stored paths, the PSI's paths are used, or an empty set if there is no PSI.
    if (referencedPaths == null) {
      val psi = stub.psi as JSFile?
      referencedPaths = psi?.getReferencedPaths() ?: setOf()
    }

    JSFileCachedData.serializeStringSet(referencedPaths, dataStream)
  }

  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): JSFileStubImpl {
    val cachedData = JSFileCachedData.deserialize(dataStream)
    val referencedPaths = JSFileCachedData.deserializeStringSet(dataStream)
    return JSFileStubImpl(fileElementType, cachedData, referencedPaths)
  }

  override fun indexStub(stub: JSFileStubImpl, sink: IndexSink) {
  }
}
