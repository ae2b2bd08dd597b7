/*
 * An implicit JS function element whose function type is evaluated locally from a function
 * expression, or restored from the stub's type holder, and substituted only when first needed. The
 * factory stores the evaluated type in the builder and passes it raw to the element. A lazy
 * property substitutes it and casts it to JSFunctionType, and the return type and parameters come
 * from that. The nested structure class marks its flags as a lazy-type implicit function and reads
 * getter/setter bits. Its toImplicitElement rebuilds the element from stored data, using the
 * provider's dialect to decode the type.
 */
package com.intellij.lang.javascript.psi.stubs.impl

import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.index.JSLocalTypeEvaluator
import com.intellij.lang.javascript.psi.JSFunctionExpression
import com.intellij.lang.javascript.psi.JSFunctionItem
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSParameterItem
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement
import com.intellij.lang.javascript.psi.stubs.JSIndexableImplicitElement
import com.intellij.psi.PsiElement
import javax.swing.Icon

class JSImplicitFunctionWithLazyType private constructor(builder: Builder, private val preSubstituteType: JSType)
  : JSImplicitElementImpl(builder), JSFunctionItem {
  companion object {
    fun createWithLazyTypeFromExpression(builder: Builder, functionExpression: JSFunctionExpression): JSImplicitFunctionWithLazyType? {
      // No element is created when local evaluation gives no type.
      val type = JSLocalTypeEvaluator.evaluateTypeLocally(functionExpression) ?: return null
      // Shadows the parameter; the evaluated type is also recorded in the builder.
      val builder = builder.setJSType(type)
      return JSImplicitFunctionWithLazyType(builder, type)
    }
  }

  /**
   * Substitution runs once, on first access; the cast throws ClassCastException if the result is
   * not a function type.
   */
  private val type: JSFunctionType by lazy {
    preSubstituteType.substitute() as JSFunctionType
  }

  /**
   * Makes the structure the nested subclass, which the casts in isGetProperty and isSetProperty
   * depend on.
   */
  override fun createStructure(builder: Builder): JSImplicitElementStructureImpl {
    return JSImplicitFunctionWithLazyTypeStructure(builder)
  }

  override fun getJSType(): JSType = type

  override fun getReturnType(): JSType? = type.returnType

  override fun getParameters(): Array<JSParameterItem> = type.parameters.toTypedArray()

  /**
   * Same array as getParameters, built from the lazy type on each call.
   */
  override fun getParameterVariables(): Array<JSParameterItem> = parameters

  override fun isGetProperty(): Boolean {
    return (myStructure as JSImplicitFunctionWithLazyTypeStructure).isGetProperty
  }

  override fun isSetProperty(): Boolean {
    return (myStructure as JSImplicitFunctionWithLazyTypeStructure).isSetProperty
  }

  fun isReferencesArguments(): Boolean = false

  override fun isOverride(): Boolean = false

  override fun getIcon(open: Boolean): Icon? {
    // Icon lookup with flags 0.
    return JSFunctionImpl.getFunctionIcon(this, 0)
  }

  class JSImplicitFunctionWithLazyTypeStructure : JSImplicitElementStructureImpl {
    /**
     * Sets IS_IMPLICIT_FUNCTION_WITH_LAZY_TYPE in the builder's flags before the base constructor
     * reads them.
     */
    constructor(builder: Builder) :
      super(builder.setFlags(writeFlag(builder.myFlags, IS_IMPLICIT_FUNCTION_WITH_LAZY_TYPE, true)))

    /**
     * Takes stored fields directly and, unlike the builder constructor, does not set the lazy-type
     * flag itself.
     */
    constructor(flags: Int,
                name: String,
                namespace: JSStubElementTypeHolder,
                jsType: JSStubElementTypeHolder?,
                userString: String?,
                userStringData: String?
    ) : super(flags, name, namespace, jsType, userString, userStringData)

    val isGetProperty: Boolean
      get() {
        // PROPERTIES_FLAG is read as a set of Property values; GetFunction marks a getter.
        return readFlag(PROPERTIES_FLAG).contains(JSImplicitElement.Property.GetFunction)
      }

    val isSetProperty: Boolean
      get() {
        return readFlag(PROPERTIES_FLAG).contains(JSImplicitElement.Property.SetFunction)
      }


    override fun toImplicitElement(provider: PsiElement?): JSIndexableImplicitElement {
      // A null provider throws IllegalStateException.
      provider ?: error("Expected provider to be not null")
      // An unknown dialect is treated as not TypeScript.
      val isTypeScript = DialectDetector.dialectOfElement(provider)?.isTypeScript ?: false
      // A missing type holder or undecodable type also throws IllegalStateException.
      val type = myTypeHolder?.getTypeOrFromSerialized(provider, false, isTypeScript)
                 ?: error("Couldn't get type for creation of an implicit element")
      val builder = toBuilder().setProvider(provider)
      // The rebuilt element gets the unsubstituted type, so substitution again waits for first
      // use.
      return JSImplicitFunctionWithLazyType(builder, type)
    }
  }
}
