/*
 * Stub for a spread expression that can store the expression's JS type for the index. Two boolean
 * flags, TYPE_STRICT and HAS_TYPE_FLAG, share one FlagsStructure. When the stub is built from PSI,
 * initFromPsi reads the type once, sets both flags and returns the type through a Ref, so the
 * constructor can build the type holder after the super call. When the stub is read from a stream,
 * the base constructor restores the flags first, and the type holder is read only if HAS_TYPE_FLAG
 * is set. serialize writes the data in that same order, base data first and then the holder, so
 * writes and reads stay aligned.
 */
package com.intellij.lang.javascript.psi.stubs.impl

import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.index.flags.BooleanStructureElement
import com.intellij.lang.javascript.index.flags.FlagsStructure
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.impl.JSSpreadExpressionImpl
import com.intellij.lang.javascript.psi.stubs.JSTypeOwnerStub
import com.intellij.openapi.util.Ref
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream
import com.intellij.psi.stubs.StubOutputStream
import com.intellij.psi.tree.IElementType

import java.io.IOException

class JSSpreadExpressionStubImpl : JSStubBase<JSSpreadExpressionImpl>, JSTypeOwnerStub<JSSpreadExpressionImpl>, JSTypeHolderOwner {
  private val myTypeHolder: JSStubElementTypeHolder?

  override fun getFlagsStructure(): FlagsStructure = FLAG_STRUCTURE

  /**
   * The fresh Ref carries the type out of initFromPsi, which runs while the super arguments are
   * evaluated.
   */
  constructor(psi: JSSpreadExpressionImpl, parent: StubElement<*>?, elementType: IElementType) : this(psi, parent, elementType, Ref.create())
  constructor(psi: JSSpreadExpressionImpl, parent: StubElement<*>?, elementType: IElementType, typeRef: Ref<JSType?>)
    : super(psi, parent, elementType, initFromPsi(psi, typeRef)) {
    // By this point typeRef already holds the type that initFromPsi stored.
    myTypeHolder = JSStubElementTypeHolder.fromJSType(typeRef.get())
  }

  @Throws(IOException::class)
  constructor(dataStream: StubInputStream, parentStub: StubElement<*>?, elementType: IElementType) : super(dataStream, parentStub, elementType) {
    // The base constructor has already read the flags, so HAS_TYPE_FLAG tells whether holder bytes
    // follow.
    myTypeHolder = if (readFlag(HAS_TYPE_FLAG)) JSStubElementTypeHolder.fromDataStream(dataStream) else null
  }

  override fun serialize(dataStream: StubOutputStream) {
    super.serialize(dataStream)
    // Must mirror the stream constructor: the holder is written only under the same flag that
    // guards reading it.
    if (readFlag(HAS_TYPE_FLAG)) {
      JSStubElementTypeHolder.serialize(myTypeHolder!!, dataStream)
    }
  }

  override fun createPsi(): JSSpreadExpressionImpl {
    return JSSpreadExpressionImpl(this, JSElementTypes.SPREAD_EXPRESSION)
  }

  override fun getSerializedTypeString(): String? {
    return if (myTypeHolder != null) myTypeHolder.serializedTypeString else null
  }

  val isTypeStrict: Boolean
    get() = readFlag(TYPE_STRICT)
  /**
   * This stub never records a JSDoc origin.
   */
  val isTypeFromJSDoc: Boolean
    get() = false

  override fun getJSTypeHolder(): JSStubElementTypeHolder? {
    return myTypeHolder
  }

  companion object {
    private fun initFromPsi(psi: JSSpreadExpressionImpl, typeRef: Ref<JSType?>): Int {
      val type = psi.getJSType()
      typeRef.set(type)
      // A type with isSourceStrict set turns on both flags; a null type leaves both off.
      var flags: Int = JSStubBase.writeFlag(0, FLAG_STRUCTURE, TYPE_STRICT, type != null && type.isSourceStrict)
      flags = JSStubBase.writeFlag(flags, FLAG_STRUCTURE, HAS_TYPE_FLAG, type != null)
      return flags
    }

    val TYPE_STRICT: BooleanStructureElement = BooleanStructureElement()
    val HAS_TYPE_FLAG: BooleanStructureElement = BooleanStructureElement()
    /**
     * getFlagsStructure returns this structure, so readFlag and writeFlag use the same layout for
     * both flags.
     */
    val FLAG_STRUCTURE: FlagsStructure = FlagsStructure(TYPE_STRICT, HAS_TYPE_FLAG)
  }
}
