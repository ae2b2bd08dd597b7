/*
 * Shared stub base for import and export specifiers: it keeps the referenced name and an
 * IS_DEFAULT flag. Flags are packed into the int passed to JSStubBase. serialize writes the name
 * after the base data, and the stream constructor reads it back in the same order.
 */
package com.intellij.lang.ecmascript6.stubs.impl

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportExportSpecifierStub
import com.intellij.lang.javascript.index.flags.BooleanStructureElement
import com.intellij.lang.javascript.index.flags.FlagsStructure
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType

abstract class ES6ImportExportSpecifierStubImpl<T : ES6ImportExportSpecifier> : JSStubBase<T>, ES6ImportExportSpecifierStub<T> {

  /**
   * Null when the PSI has no reference name; kept nullable through serialization.
   */
  private val myReferencedName: String?

  constructor(psi: T, parent: StubElement<*>?, elementType: IElementType, flags: Int) :
    super(psi, parent, elementType, initFromPsi(psi, flags)) {
    myReferencedName = psi.referenceName
  }

  constructor(dataStream: StubInputStream, parentStub: StubElement<*>?, elementType: IElementType) :
    super(dataStream, parentStub, elementType) {
    // Must run after the base reads its data, matching the order serialize writes in.
    myReferencedName = dataStream.readNameString()
  }

  /**
   * A missing name is returned as an empty string, never null.
   */
  override fun getReferencedName(): String = myReferencedName ?: ""

  override fun serialize(dataStream: StubOutputStream) {
    super.serialize(dataStream)
    dataStream.writeName(myReferencedName)
  }

  override val isDefault: Boolean get() = readFlag(IS_DEFAULT)

  override fun getFlagsStructure(): FlagsStructure {
    return FLAGS_STRUCTURE
  }

  companion object {

    @JvmStatic
    protected val IS_DEFAULT: BooleanStructureElement = BooleanStructureElement()
    @JvmStatic
    protected val FLAGS_STRUCTURE: FlagsStructure = FlagsStructure(IS_DEFAULT)

    private fun initFromPsi(psi: ES6ImportExportSpecifier, flags: Int): Int {
      // Merges IS_DEFAULT into the flags the subclass already computed, and does not replace them.
      return JSStubBase.writeFlag(flags, FLAGS_STRUCTURE, IS_DEFAULT, psi.isDefault)
    }
  }
}
