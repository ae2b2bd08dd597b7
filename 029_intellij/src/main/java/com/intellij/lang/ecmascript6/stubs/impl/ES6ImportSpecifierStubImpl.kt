/*
 * Keeps an ES6 import specifier's kind in its stub's flag bits and feeds qualifying specifiers
 * into the import-declaration-part index. The PSI-based constructor packs psi.specifierKind into a
 * new flags value, and the stream constructor leaves reading to the superclass. specifierKind
 * decodes the stored value through FLAGS_STRUCTURE. index() runs the inherited indexing first and
 * may then add one occurrence keyed by the specifier's name.
 */
package com.intellij.lang.ecmascript6.stubs.impl

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier.ImportExportSpecifierKind
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportSpecifierImpl
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierStub
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.index.flags.EnumStructureElement
import com.intellij.lang.javascript.index.flags.FlagsStructure
import com.intellij.lang.javascript.psi.stubs.ES6ImportDeclarationPartIndex
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import java.io.IOException

class ES6ImportSpecifierStubImpl: ES6ImportExportSpecifierStubImpl<ES6ImportSpecifier>, ES6ImportSpecifierStub {
  /**
   * The `!!` turns a null from readFlag into a NullPointerException instead of returning null.
   */
  override val specifierKind: ImportExportSpecifierKind
    get() = readFlag<ImportExportSpecifierKind?>(IMPORT_KIND_FLAG)!!

  /**
   * Flags start from 0, so the kind element is the only one set when the stub is built from PSI.
   */
  constructor(psi: ES6ImportSpecifier, parent: StubElement<*>?) :
    super(psi, parent, JSElementTypes.IMPORT_SPECIFIER, JSStubBase.writeFlag(0, FLAGS_STRUCTURE, IMPORT_KIND_FLAG, psi.specifierKind))

  @Throws(IOException::class)
  constructor(dataStream: StubInputStream, parentStub: StubElement<*>?) : super(dataStream, parentStub, JSElementTypes.IMPORT_SPECIFIER)

  override fun createPsi(): ES6ImportSpecifier = ES6ImportSpecifierImpl(this)

  override fun index(sink: IndexSink) {
    super.index(sink)
    val psi: ES6ImportSpecifier = getPsi()
    //do not index specifiers with alias (`as`)
    if (psi.alias != null) return
    val name = psi.name
    // A null or empty name gives no key to record.
    if (name == null || StringUtil.isEmpty(name)) return
    val declaration = psi.declaration
    // Only specifiers whose declaration the index accepts are recorded.
    if (!ES6ImportDeclarationPartIndex.isDeclarationAcceptable(declaration)) return
    sink.occurrence(ES6ImportDeclarationPartIndex.KEY, name)
  }

  override fun getFlagsStructure() = FLAGS_STRUCTURE

  companion object {
    private val IMPORT_KIND_FLAG: EnumStructureElement<ImportExportSpecifierKind> = EnumStructureElement(ImportExportSpecifierKind::class.java)
    /**
     * Combines the parent's structure with the kind element so inherited flags and the kind share
     * one value; getFlagsStructure returns it so reads decode the same layout.
     */
    private val FLAGS_STRUCTURE: FlagsStructure = FlagsStructure(ES6ImportExportSpecifierStubImpl.FLAGS_STRUCTURE, IMPORT_KIND_FLAG)
  }
}
