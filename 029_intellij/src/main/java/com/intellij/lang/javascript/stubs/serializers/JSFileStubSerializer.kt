package com.intellij.lang.javascript.stubs.serializers

import com.intellij.lang.javascript.psi.impl.JSFileBaseImpl
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubImpl
import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.stubs.StubSerializer
import com.intellij.psi.tree.IFileElementType

class JSFileStubSerializer(private val fileElementType: IFileElementType) : StubSerializer<JSFileStubImpl> {

  /**
   * The language's string form plus ":FILE" gives each file element type's language its own id.
   */
  override fun getExternalId(): String {
    return fileElementType.language.toString() + ":FILE"
  }

  override fun serialize(stub: JSFileStubImpl, dataStream: StubOutputStream) {
    var cachedData = stub.cachedData
    if (cachedData == null) {
      val file = stub.psi
      if (file is JSFileBaseImpl) {
        cachedData = file.cachedData
      } else {
        // If the stub has no PSI, this default record is written without any flags set.
        cachedData = JSFileCachedData()
        if (file != null) {
          cachedData.applyModuleStatus(file.moduleStatus)
          cachedData.setTestFileType(file.getTestFileType())
          if (file.hasES6Syntax()) {
            cachedData.setHasES6Syntax()
          }
          if (file.hasJSXSyntax()) {
            cachedData.setHasJSXSyntax()
          }
          if (file.mayHaveTests()) {
            cachedData.setMayHaveTests()
          }
          cachedData.setPragmaFlags(file.getPragmaFlags())
          cachedData.setReferencedPaths(file.getReferencedPaths())
        }
      }
    }
    cachedData!!.serialize(dataStream)
  }

  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): JSFileStubImpl {
    // This must read the same field order that JSFileCachedData.serialize wrote in serialize.
    val cachedData = JSFileCachedData.deserialize(dataStream)
    return JSFileStubImpl(fileElementType, cachedData)
  }

  /**
   * The file stub adds no index entries.
   */
  override fun indexStub(stub: JSFileStubImpl, sink: IndexSink) {

  }
}
