/*
 * Turns a TypeScript compiler object type into an IDE JSType by resolving its symbol to PSI
 * declarations and converting its type arguments. The main path is substituteImpl:
 * getSymbolAndTypeArguments picks the symbol and arguments, the converter service maps each
 * argument, and buildBaseType builds a base type. That base type comes from a special name, from
 * the declarations, or from an anonymous record, and is then wrapped as a generic or alias type.
 * Type text, function types and assignability go through asJSType to the substituted type and fall
 * back to the delegate's base behaviour when substitution returns this object. The converter and
 * record builder are project services, fetched anew on each access.
 */
package com.intellij.lang.typescript.tsc.types

import com.intellij.lang.ecmascript6.psi.JSClassExpression
import com.intellij.lang.javascript.psi.JSElementBase
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias
import com.intellij.lang.javascript.psi.types.JSAliasTypeImpl
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory
import com.intellij.lang.javascript.psi.types.JSContext
import com.intellij.lang.javascript.psi.types.JSContextualUnionTypeImpl
import com.intellij.lang.javascript.psi.types.JSContextualUnionTypeImplNoSubstitute
import com.intellij.lang.javascript.psi.types.JSEvaluableType
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory
import com.intellij.lang.javascript.psi.types.JSResolvableType
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfoImpl
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl
import com.intellij.lang.javascript.psi.types.JSTypeContext
import com.intellij.lang.javascript.psi.types.JSTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.javascript.psi.types.TypeScriptMappedJSTypeImpl
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser
import com.intellij.lang.javascript.psi.types.evaluable.JSClassExpressionType
import com.intellij.lang.typescript.tsc.TypeScriptCompilerTypeConverter
import com.intellij.lang.typescript.tsc.gen.ObjectFlagsValues
import com.intellij.lang.typescript.tsc.gen.ObjectType
import com.intellij.lang.typescript.tsc.gen.Symbol
import com.intellij.lang.typescript.tsc.gen.Type
import com.intellij.lang.typescript.tsc.gen.TypeReference
import com.intellij.lang.typescript.tsc.gen.intersects
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext
import com.intellij.util.concurrency.annotations.RequiresReadLock

import java.util.stream.Stream

class TypeScriptCompilerObjectTypeImpl(tscType: ObjectType, private val project: Project) :
  TypeScriptCompilerTypeDelegate<ObjectType>(tscType, JSTypeSource.EMPTY_TS_EXPLICITLY_DECLARED), JSResolvableType, JSEvaluableType {

  @RequiresReadLock
  fun asJSType(): JSType? {
    // When substitution yields this same object there is no better JSType, so null tells callers
    // to use the delegate's own behaviour.
    val substitute = substitute()
    return if (substitute != this) substitute else null
  }

  override fun substituteImpl(context: JSTypeSubstitutionContext): JSType? {
    val (symbol, tscTypeArguments) = getSymbolAndTypeArguments()
    val typeArguments = tscTypeArguments?.map { tscType -> converter.toJSType(tscType) }

    // If any single argument fails to convert, the whole substitution gives up with null rather
    // than building a generic type with missing parameters.
    if (typeArguments?.any { it == null } == true) {
      return null
    }

    if (symbol == null) {
      // Without a symbol, only an array-literal object that has type arguments becomes a type: a
      // tuple of the converted arguments. Every other symbol-less case gives null.
      if (typeArguments != null && tscType.objectFlags.intersects(ObjectFlagsValues.arrayLiteral)) {
        return JSCompositeTypeFactory.createTupleType(source, typeArguments, false, -1, false)
      }
      return null
    }

    val baseJSType = buildBaseType(symbol)
    val genericType = if (baseJSType != null && typeArguments != null) {
      JSGenericTypeImplNoSubstitute(baseJSType.source, baseJSType, typeArguments, project, tscType)
    }
    else {
      null
    }

    // A mapped base type with no type arguments but with properties gets a concrete record. It
    // first looks for an object literal with matching properties and builds from it, then for a
    // declared object type. The record is wrapped as an alias of the base, and if neither is found
    // the plain base is returned.
    if (baseJSType is TypeScriptMappedJSTypeImpl && genericType == null && !tscType.properties.isNullOrEmpty()) {
      val properties = tscType.properties!!
      val objectLiteral = recordBuilder.findObjectLiteralByProperties(properties)
      val recordType = objectLiteral?.let { recordBuilder.buildRecordObject(tscType.properties, tscType.callSignatures, tscType.constructSignatures, tscType.indexInfos, it) }
                       ?: recordBuilder.findObjectTypeDeclarationByProperties(properties)

      return recordType?.let { JSAliasTypeImpl(baseJSType, it, baseJSType.source) } ?: baseJSType
    }

    // When both exist, the generic wrapper wins over the bare base type.
    return genericType ?: baseJSType
  }

  /**
   * The alias symbol and alias arguments take precedence. Otherwise only a TypeReference supplies
   * resolved arguments, so other object types get null arguments.
   */
  fun getSymbolAndTypeArguments(): Pair<Symbol?, List<Type>?> {
    return if (tscType.aliasSymbol != null) {
      Pair(tscType.aliasSymbol, tscType.aliasTypeArguments)
    }
    else {
      val symbol = tscType.symbol
      val typeReference = tscType as? TypeReference
      Pair(symbol, typeReference?.resolvedTypeArguments)
    }.let { (first, second) ->
      // If the second returned type is gonna be empty list, convert it into null
      Pair(first, second?.takeIf { it.isNotEmpty() })
    }
  }

  fun buildBaseType(symbol: Symbol): JSType? {
    // A symbol whose escaped name is special gets the special type. Its source is rebound to the
    // first declaration that maps to a PSI element, or left unchanged if none does.
    val baseJSType = JSSpecialNamedTypeImpl.getSpecialType(symbol.escapedName, source, JSTypeContext.INSTANCE, false)?.let { specialType ->
      val psiElement = symbol.declarations?.firstNotNullOfOrNull { declaration -> converter.findPsiElement(declaration) }
      if (psiElement != null) {
        specialType.withNewSource(JSTypeSourceFactory.createTypeSource(psiElement))
      }
      else {
        specialType
      }
    }

    // Fallback order: special type, then declarations, then a source-less record for anonymous
    // objects; anything else gives null.
    return baseJSType
           ?: buildTypeFromDeclarations(symbol)
           ?: if (ObjectFlagsValues.anonymous.intersects(tscType.objectFlags)) {
             buildRecordObject(null)
           }
           else {
             null
           }
  }

  /**
   * Instance-like declarations are merged into one named type, and every other declaration is
   * converted on its own. All results are then joined in a contextual union.
   */
  private fun buildTypeFromDeclarations(symbol: Symbol): JSType? {
    val declarations = symbol.declarations ?: return null
    val types = mutableListOf<JSType>()
    val instanceTypeDeclarations = mutableListOf<PsiElement>()

    for (symbolDeclaration in declarations) {
      val psiElement = converter.findPsiElement(symbolDeclaration) ?: continue
      // Class expressions fail the second clause and so reach the else branch. Interface-classes
      // and enums count as instance declarations only when the reference or interface flag is set.
      when {
        (psiElement is TypeScriptInterfaceClass || psiElement is TypeScriptEnum || psiElement is JSClassExpression)
        && psiElement !is JSClassExpression
        && (tscType.objectFlags.intersects(ObjectFlagsValues.reference)
            || tscType.objectFlags.intersects(ObjectFlagsValues.`interface`)) -> {
          instanceTypeDeclarations.add(psiElement)
        }
        // Type aliases count as instance declarations whatever the object flags are.
        psiElement is TypeScriptTypeAlias -> {
          instanceTypeDeclarations.add(psiElement)
        }
        else -> {
          buildTypeFromDeclaration(psiElement)?.let { types.add(it) }
        }
      }
    }

    if (instanceTypeDeclarations.isNotEmpty()) {
      // The named instance type goes first, ahead of the per-declaration types, so it leads the
      // union.
      types.add(0, JSTypeImpl.fromDeclarations(symbol.escapedName, instanceTypeDeclarations.toSet()))
    }

    if (types.isEmpty()) {
      return null
    }

    // A plain contextual union is rebuilt as the no-substitute variant with the same members;
    // other results pass through unchanged.
    val ourUnionType = JSCompositeTypeFactory.createContextualUnionType(types, source)
    return if (ourUnionType is JSContextualUnionTypeImpl) {
      JSContextualUnionTypeImplNoSubstitute(source, ourUnionType.types)
    }
    else {
      ourUnionType
    }
  }

  private fun buildTypeFromDeclaration(psiElement: PsiElement): JSType? =
    when (psiElement) {
      is TypeScriptInterfaceClass, is TypeScriptEnum, is TypeScriptModule -> {
        // The reference or interface flag means the type describes instances; without either flag
        // the declaration is viewed statically, as its namespace or constructor side.
        val context = if (tscType.objectFlags.intersects(ObjectFlagsValues.reference)
                          || tscType.objectFlags.intersects(ObjectFlagsValues.`interface`)) JSContext.INSTANCE else JSContext.STATIC

        // Class expressions get a class-expression type in the chosen context. Other elements are
        // cast to JSElementBase and become a namespace type named by their qualified name.
        when (psiElement) {
          is JSClassExpression -> JSClassExpressionType(psiElement, JSTypeContext.fromJSContext(context))
          else -> {
            val qName = JSQualifiedNameImpl.fromQualifiedNamedElement(psiElement as JSElementBase)
            JSNamedTypeFactory.createNamespace(qName, context, psiElement, true, false)
          }
        }
      }
      is TypeScriptFunction -> TypeScriptTypeParser.buildFunctionType(psiElement)
      is JSObjectLiteralExpression -> {
        buildRecordObject(psiElement)
      }
      is JSTypeDeclaration -> psiElement.jsType
      else -> null
    }

  /**
   * Builds the record from the tsc properties, call and construct signatures and index infos. The
   * source element is null for anonymous objects.
   */
  private fun buildRecordObject(sourceElement: JSObjectLiteralExpression?) =
    recordBuilder.buildRecordObject(tscType.properties, tscType.callSignatures, tscType.constructSignatures, tscType.indexInfos, sourceElement)

  override fun buildTypeTextImpl(format: JSType.TypeTextFormat, builder: JSTypeTextBuilder) {
    // SIMPLE format keeps the delegate's own text and never triggers substitution.
    if (format == JSType.TypeTextFormat.SIMPLE) {
      super.buildTypeTextImpl(format, builder)
      return
    }
    val jsType = asJSType()
    if (jsType is JSTypeBaseImpl) {
      jsType.buildTypeText(format, builder)
    }
    else super.buildTypeTextImpl(format, builder)
  }

  /**
   * The source is never replaced: the same instance comes back, still carrying
   * EMPTY_TS_EXPLICITLY_DECLARED.
   */
  override fun copyWithNewSource(source: JSTypeSource): JSType = this

  override fun getFunctionTypesImpl(processingContext: ProcessingContext, newCallSignatures: Boolean): Stream<JSType> {
    val jsType = asJSType()
    if (jsType != null) {
      return jsType.getFunctionTypes(processingContext, newCallSignatures)
    }

    // A true newCallSignatures picks construct signatures, otherwise call signatures are used. A
    // null signature list yields an empty stream.
    val signatures = if (newCallSignatures) tscType.constructSignatures else tscType.callSignatures
    return signatures?.stream()?.map(converter::toJSType) ?: Stream.empty()
  }

  override fun resolveType(): JSResolvedTypeInfo {
    // With no symbol, the name is empty and the declaration list is empty. Declarations that find
    // no PSI element are kept as null entries.
    val name = tscType.symbol?.escapedName ?: ""
    val declarations = tscType.symbol?.declarations?.map { converter.findPsiElement(it) } ?: emptyList()
    return JSResolvedTypeInfoImpl(name, declarations)
  }

  /**
   * The service is looked up from the project on every access rather than cached in a field.
   */
  private val converter: TypeScriptCompilerTypeConverter
    get() = project.service()

  private val recordBuilder: TypeScriptCompilerRecordTypeBuilder
    get() = project.service()

  override fun isDirectlyAssignableTypeImpl(elementType: JSType, processingContext: ProcessingContext): Boolean {
    // The substituted type decides assignability; when there is no substitute, the base
    // implementation answers instead.
    return (asJSType() ?: return super.isDirectlyAssignableTypeImpl(elementType, processingContext)).isDirectlyAssignableType(elementType, processingContext)
  }
}
