/*
 * Stub for an export specifier that adds one flag, whether the exported name is written as a
 * string, to the base class's default flag. It also records index occurrences for the exported
 * name. The PSI constructor computes this flag with initFromPsi and passes it up, and the base ORs
 * in IS_DEFAULT. The stream constructor gets both flags back through the base.
 */
package com.intellij.lang.ecmascript6.stubs.impl

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportSpecifierImpl
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierStub
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.index.JSIndexKeys
import com.intellij.lang.javascript.index.flags.BooleanStructureElement
import com.intellij.lang.javascript.index.flags.FlagsStructure
import com.intellij.lang.javascript.psi.stubs.ES6ExportedMembersByKindIndex
import com.intellij.lang.javascript.psi.stubs.ES6ExportedNamesIndex
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil
import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream

class ES6ExportSpecifierStubImpl : ES6ImportExportSpecifierStubImpl<ES6ExportSpecifier>, ES6ExportSpecifierStub {
  constructor(psi: ES6ExportSpecifier, parent: StubElement<*>?) :
    super(psi, parent, JSElementTypes.EXPORT_SPECIFIER, initFromPsi(psi))

  constructor(dataStream: StubInputStream, parentStub: StubElement<*>?) :
    super(dataStream, parentStub, JSElementTypes.EXPORT_SPECIFIER)

  override fun createPsi(): ES6ExportSpecifier {
    return ES6ExportSpecifierImpl(this)
  }

  /**
   * Decoded from the packed flags using FLAGS_STRUCTURE; a stub read from a stream gets it from
   * the base's stored flags.
   */
  val isExportedNameString: Boolean get() = readFlag(IS_EXPORTED_NAME_STR)

  override fun index(sink: IndexSink) {
    // Base indexing runs first; everything below adds to it.
    super.index(sink)
    val psi = psi
    // A specifier with no declared name adds nothing beyond the base indexing.
    psi.declaredName?.let { declaredName ->
      sink.occurrence(ES6ExportedNamesIndex.KEY, declaredName)
      val defaultExport = psi.isExportDefault
      // Indexes the export kind as "def" for a default export and "exp" otherwise.
      sink.occurrence(ES6ExportedMembersByKindIndex.KEY, if (defaultExport) "def" else "exp")
      if (TypeScriptPsiUtil.isExportedFromGlobalModule(psi)) {
        val exportDeclaration = psi.declaration
        // Only re-exports from a global module whose declaration has a from clause also reach the
        // TypeScript global and namespace-member keys.
        if (exportDeclaration?.getFromClause() != null) {
          sink.occurrence(JSIndexKeys.TYPE_SCRIPT_GLOBAL_EXPORTED_NAMES_INDEX_KEY, declaredName)
          sink.occurrence(JSIndexKeys.JS_NAMESPACE_MEMBERS_INDEX_KEY, "")
        }
      }
    }
  }

  override fun getFlagsStructure(): FlagsStructure {
    return FLAGS_STRUCTURE
  }

  companion object {
    val IS_EXPORTED_NAME_STR = BooleanStructureElement()
    /**
     * Extends the base structure, so IS_EXPORTED_NAME_STR comes after IS_DEFAULT in the same int;
     * getFlagsStructure must return this so readFlag uses the combined layout.
     */
    val FLAGS_STRUCTURE =
      FlagsStructure(ES6ImportExportSpecifierStubImpl.FLAGS_STRUCTURE, IS_EXPORTED_NAME_STR)

    fun initFromPsi(psi: ES6ExportSpecifier): Int {
      // Starts from 0; the base constructor then writes IS_DEFAULT into this same value.
      return JSStubBase.writeFlag(0, FLAGS_STRUCTURE, IS_EXPORTED_NAME_STR, psi.isExportedNameString)
    }
  }
}
