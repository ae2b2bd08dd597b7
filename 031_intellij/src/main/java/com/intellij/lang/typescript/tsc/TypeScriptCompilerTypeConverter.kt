/*
 * Turns types reported by the TypeScript compiler service into the IDE's TSType and JSType model,
 * and maps compiler declarations back to PSI elements in the project. Both toTSType overloads
 * match on the exact flags value and pick one wrapper class per case: one wraps a plain compiler
 * Type, the other a TscRefreshableType. The signature overload of toJSType builds a function type
 * from parameter symbols, type parameters and the resolved return type. It calls findPsiElement to
 * read the optional and rest markers from each parameter's PSI. findPsiElement walks from a
 * declaration to its SourceFile, then to a VirtualFile, PsiFile and Document. It converts the
 * compiler's line and character range to offsets and narrows the leaves at both ends to one
 * element. Every failure goes through logErrorAndReturnNull, which uses file timestamps to
 * classify the failure, logs it, records statistics and returns null.
 */
package com.intellij.lang.typescript.tsc

import com.intellij.javascript.types.TSType
import com.intellij.javascript.types.TSTypeFlags
import com.intellij.javascript.types.impl.TSAnyTypeImpl
import com.intellij.javascript.types.impl.TSBigIntLiteralTypeImpl
import com.intellij.javascript.types.impl.TSBigIntTypeImpl
import com.intellij.javascript.types.impl.TSBooleanLiteralTypeImpl
import com.intellij.javascript.types.impl.TSBooleanTypeImpl
import com.intellij.javascript.types.impl.TSConditionalTypeImpl
import com.intellij.javascript.types.impl.TSESSymbolTypeImpl
import com.intellij.javascript.types.impl.TSEnumNumberLiteralTypeImpl
import com.intellij.javascript.types.impl.TSEnumStringLiteralTypeImpl
import com.intellij.javascript.types.impl.TSEnumTypeImpl
import com.intellij.javascript.types.impl.TSIndexTypeImpl
import com.intellij.javascript.types.impl.TSIndexedAccessTypeImpl
import com.intellij.javascript.types.impl.TSIntersectionTypeImpl
import com.intellij.javascript.types.impl.TSNeverTypeImpl
import com.intellij.javascript.types.impl.TSNonPrimitiveTypeImpl
import com.intellij.javascript.types.impl.TSNullTypeImpl
import com.intellij.javascript.types.impl.TSNumberLiteralTypeImpl
import com.intellij.javascript.types.impl.TSNumberTypeImpl
import com.intellij.javascript.types.impl.TSObjectTypeImpl
import com.intellij.javascript.types.impl.TSStringLiteralTypeImpl
import com.intellij.javascript.types.impl.TSStringTypeImpl
import com.intellij.javascript.types.impl.TSSubstitutionTypeImpl
import com.intellij.javascript.types.impl.TSTemplateLiteralTypeImpl
import com.intellij.javascript.types.impl.TSTypeParameterTypeImpl
import com.intellij.javascript.types.impl.TSUndefinedTypeImpl
import com.intellij.javascript.types.impl.TSUnionTypeImpl
import com.intellij.javascript.types.impl.TSUniqueESSymbolTypeImpl
import com.intellij.javascript.types.impl.TSUnknownTypeImpl
import com.intellij.javascript.types.impl.TSVoidTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSBigIntLiteralRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSBigIntRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSBooleanLiteralRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSBooleanRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSESSymbolRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSEnumNumberLiteralRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSEnumRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSEnumStringLiteralRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSIndexRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSIndexedAccessRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSIntersectionRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSNeverRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSNonPrimitiveRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSNullRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSNumberLiteralRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSNumberRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSStringLiteralRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSStringRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSSubstitutionRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSTemplateLiteralRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSTypeParameterRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSUndefinedRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSUnionRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSUniqueESSymbolRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSUnknownRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.TSVoidRefreshableTypeImpl
import com.intellij.javascript.types.impl.refreshable.buildJSTypeSource
import com.intellij.javascript.util.JSTooFrequentExceptionLogger
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment
import com.intellij.lang.ecmascript6.psi.impl.ES6FieldStatementImpl
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.JSDefinitionExpression
import com.intellij.lang.javascript.psi.JSFieldVariable
import com.intellij.lang.javascript.psi.JSParameter
import com.intellij.lang.javascript.psi.JSProperty
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.javascript.psi.types.TypeScriptJSFunctionTypeImpl
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericDeclarationTypeImpl
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericParameterImpl
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.typescript.compiler.assertTscReadAction
import com.intellij.lang.typescript.tsc.gen.ConditionalType
import com.intellij.lang.typescript.tsc.gen.Declaration
import com.intellij.lang.typescript.tsc.gen.IndexType
import com.intellij.lang.typescript.tsc.gen.IndexedAccessType
import com.intellij.lang.typescript.tsc.gen.IntersectionType
import com.intellij.lang.typescript.tsc.gen.IntrinsicType
import com.intellij.lang.typescript.tsc.gen.LiteralType
import com.intellij.lang.typescript.tsc.gen.Node
import com.intellij.lang.typescript.tsc.gen.NumberLiteralType
import com.intellij.lang.typescript.tsc.gen.ObjectType
import com.intellij.lang.typescript.tsc.gen.Signature
import com.intellij.lang.typescript.tsc.gen.SourceFile
import com.intellij.lang.typescript.tsc.gen.StringLiteralType
import com.intellij.lang.typescript.tsc.gen.SubstitutionType
import com.intellij.lang.typescript.tsc.gen.TemplateLiteralType
import com.intellij.lang.typescript.tsc.gen.Type
import com.intellij.lang.typescript.tsc.gen.TypeBase
import com.intellij.lang.typescript.tsc.gen.TypeObjectProperty
import com.intellij.lang.typescript.tsc.gen.TypeParameter
import com.intellij.lang.typescript.tsc.gen.UnionType
import com.intellij.lang.typescript.tsc.gen.getIdeTypeCheckerContext
import com.intellij.lang.typescript.tsc.gen.isSourceFile
import com.intellij.lang.typescript.tsc.refreshable.TscFreshDeclaration
import com.intellij.lang.typescript.tsc.refreshable.TscRefreshableObject
import com.intellij.lang.typescript.tsc.refreshable.TscRefreshableSignature
import com.intellij.lang.typescript.tsc.refreshable.TscRefreshableType
import com.intellij.lang.typescript.tsc.types.TypeScriptCompilerConditionalTypeImpl
import com.intellij.lang.typescript.tsc.types.TypeScriptCompilerObjectTypeImpl
import com.intellij.lang.typescript.tsc.types.TypeScriptCompilerSymbolType
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.util.AstLoadingFilter
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.nio.file.Files

/**
 * Project-level service; the project given here is passed to every type wrapper it creates and is
 * used for all PSI lookups.
 */
@Service(Service.Level.PROJECT)
class TypeScriptCompilerTypeConverter(private val project: Project) {
  /**
   * Kotlin's when compares the whole flags value with equals, not bit by bit. So StringLiteral
   * alone takes the plain literal branch, StringLiteral or EnumLiteral takes the enum literal
   * branch, and any combination not listed falls to else.
   */
  fun toTSType(tscType: Type): TSType? {
    // The compiler-side read check runs before any data of tscType is read.
    assertTscReadAction()
    return when (tscType.flags) {
      TSTypeFlags.Any -> {
        // Only an Any type that also has the Intrinsic flag and whose raw intrinsicName data is
        // "error" is treated as an error; the TypeBase cast is needed to reach that data map.
        if (tscType.flags.has(TSTypeFlags.Intrinsic) && (tscType as TypeBase).data[TypeObjectProperty.intrinsicName] == "error") {
          // The warning is emitted only in unit test mode; otherwise the error type silently
          // becomes null.
          if (application.isUnitTestMode) {
            logger<TypeScriptCompilerTypeConverter>().warn("Server returned error type. The project can be misconfigured.")
          }

          null
        }
        else {
          // A single shared instance is returned, so nothing from tscType is kept for an ordinary
          // any.
          TSAnyTypeImpl
        }
      }
      TSTypeFlags.Unknown -> TSUnknownTypeImpl(tscType, project)
      TSTypeFlags.String -> TSStringTypeImpl(tscType, project)
      TSTypeFlags.Number -> TSNumberTypeImpl(tscType, project)
      // A boolean that carries the Union flag as well still maps to the boolean type, not to a
      // union.
      TSTypeFlags.Boolean, TSTypeFlags.Boolean.or(TSTypeFlags.Union) -> TSBooleanTypeImpl(tscType, project)
      TSTypeFlags.Enum -> TSEnumTypeImpl(tscType, project)
      TSTypeFlags.BigInt -> TSBigIntTypeImpl(tscType, project)
      // Each cast relies on the flags matching the runtime class; a mismatch throws
      // ClassCastException here instead of returning null.
      TSTypeFlags.StringLiteral -> TSStringLiteralTypeImpl(tscType as StringLiteralType, project)
      TSTypeFlags.StringLiteral.or(TSTypeFlags.EnumLiteral) -> TSEnumStringLiteralTypeImpl(tscType as StringLiteralType, project)
      TSTypeFlags.NumberLiteral -> TSNumberLiteralTypeImpl(tscType as NumberLiteralType, project)
      TSTypeFlags.NumberLiteral.or(TSTypeFlags.EnumLiteral) -> TSEnumNumberLiteralTypeImpl(tscType as NumberLiteralType, project)
      // Boolean literals with or without EnumLiteral share one wrapper, unlike string and number
      // literals, which have separate enum variants.
      TSTypeFlags.BooleanLiteral, TSTypeFlags.BooleanLiteral.or(TSTypeFlags.EnumLiteral) -> TSBooleanLiteralTypeImpl(tscType, project)
      TSTypeFlags.BigIntLiteral -> TSBigIntLiteralTypeImpl(tscType as LiteralType, project)
      TSTypeFlags.ESSymbol -> TSESSymbolTypeImpl(tscType, project)
      TSTypeFlags.Void -> TSVoidTypeImpl(tscType, project)
      TSTypeFlags.Undefined -> TSUndefinedTypeImpl(tscType, project)
      TSTypeFlags.Null -> TSNullTypeImpl(tscType, project)
      TSTypeFlags.Never -> TSNeverTypeImpl(tscType, project)
      TSTypeFlags.UniqueESSymbol -> TSUniqueESSymbolTypeImpl(tscType, project)
      TSTypeFlags.TypeParameter -> TSTypeParameterTypeImpl(tscType as TypeParameter, project)
      TSTypeFlags.Object -> TSObjectTypeImpl(tscType as ObjectType, project)
      // A union that carries EnumLiteral, as a union of enum members does, is still built as a
      // plain union.
      TSTypeFlags.Union, TSTypeFlags.Union.or(TSTypeFlags.EnumLiteral) -> TSUnionTypeImpl(tscType as UnionType, project)
      TSTypeFlags.Intersection -> TSIntersectionTypeImpl(tscType as IntersectionType, project)
      TSTypeFlags.Index -> TSIndexTypeImpl(tscType as IndexType, project)
      TSTypeFlags.IndexedAccess -> TSIndexedAccessTypeImpl(tscType as IndexedAccessType, project)
      TSTypeFlags.Conditional -> TSConditionalTypeImpl(tscType as ConditionalType, project)
      TSTypeFlags.Substitution -> TSSubstitutionTypeImpl(tscType as SubstitutionType, project)
      TSTypeFlags.NonPrimitive -> TSNonPrimitiveTypeImpl(tscType as IntrinsicType, project)
      TSTypeFlags.TemplateLiteral -> TSTemplateLiteralTypeImpl(tscType as TemplateLiteralType, project)
      // StringMapping yields null without logging, unlike the else branch.
      TSTypeFlags.StringMapping -> null // TODO: support Uppercase, Lowercase, Capitalize, and Uncapitalize
      else -> {
        // Reached for any flags combination not matched above; the error is logged and the caller
        // gets null.
        logger<TypeScriptCompilerTypeConverter>().error("Unknown TypeScript compiler type with flags ${tscType.flags}")
        null
      }
    }
  }

  /**
   * Mirrors the first overload branch for branch, but each wrapper receives the refreshable handle
   * itself rather than its current value. This overload does not call assertTscReadAction.
   */
  fun toTSType(tscType: TscRefreshableType<*>): TSType? {
    return when (tscType.flags) {
      TSTypeFlags.Any -> {
        // The error type check reads the handle's current value.
        if (tscType.flags.has(TSTypeFlags.Intrinsic) && (tscType.value as TypeBase).data[TypeObjectProperty.intrinsicName] == "error") {
          if (application.isUnitTestMode) {
            logger<TypeScriptCompilerTypeConverter>().warn("Server returned error type. The project can be misconfigured.")
          }

          null
        }
        else {
          TSAnyTypeImpl
        }
      }
      TSTypeFlags.Unknown -> TSUnknownRefreshableTypeImpl(tscType, project)
      TSTypeFlags.String -> TSStringRefreshableTypeImpl(tscType, project)
      TSTypeFlags.Number -> TSNumberRefreshableTypeImpl(tscType, project)
      TSTypeFlags.Boolean, TSTypeFlags.Boolean.or(TSTypeFlags.Union) -> TSBooleanRefreshableTypeImpl(tscType, project)
      TSTypeFlags.Enum -> TSEnumRefreshableTypeImpl(tscType, project)
      TSTypeFlags.BigInt -> TSBigIntRefreshableTypeImpl(tscType, project)
      TSTypeFlags.StringLiteral -> TSStringLiteralRefreshableTypeImpl(tscType, project)
      TSTypeFlags.StringLiteral.or(TSTypeFlags.EnumLiteral) -> TSEnumStringLiteralRefreshableTypeImpl(tscType, project)
      TSTypeFlags.NumberLiteral -> TSNumberLiteralRefreshableTypeImpl(tscType, project)
      TSTypeFlags.NumberLiteral.or(TSTypeFlags.EnumLiteral) -> TSEnumNumberLiteralRefreshableTypeImpl(tscType, project)
      TSTypeFlags.BooleanLiteral, TSTypeFlags.BooleanLiteral.or(TSTypeFlags.EnumLiteral) -> TSBooleanLiteralRefreshableTypeImpl(tscType, project)
      TSTypeFlags.BigIntLiteral -> TSBigIntLiteralRefreshableTypeImpl(tscType, project)
      TSTypeFlags.ESSymbol -> TSESSymbolRefreshableTypeImpl(tscType, project)
      TSTypeFlags.Void -> TSVoidRefreshableTypeImpl(tscType, project)
      TSTypeFlags.Undefined -> TSUndefinedRefreshableTypeImpl(tscType, project)
      TSTypeFlags.Null -> TSNullRefreshableTypeImpl(tscType, project)
      TSTypeFlags.Never -> TSNeverRefreshableTypeImpl(tscType, project)
      TSTypeFlags.UniqueESSymbol -> TSUniqueESSymbolRefreshableTypeImpl(tscType, project)
      TSTypeFlags.TypeParameter -> TSTypeParameterRefreshableTypeImpl(tscType, project)
      // The cast's result is discarded; it only checks that the current value really is an
      // ObjectType, so a mismatch fails here instead of later inside the wrapper.
      TSTypeFlags.Object -> {
        // the current value must be an ObjectType
        tscType.value as ObjectType
        // Object types get TypeScriptCompilerObjectTypeImpl rather than a TS*RefreshableTypeImpl
        // wrapper.
        TypeScriptCompilerObjectTypeImpl(tscType, project)
      }
      TSTypeFlags.Union, TSTypeFlags.Union.or(TSTypeFlags.EnumLiteral) -> {
        // the current value must be a UnionType
        tscType.value as UnionType
        TSUnionRefreshableTypeImpl(tscType, project)
      }
      TSTypeFlags.Intersection -> {
        // the current value must be an IntersectionType
        tscType.value as IntersectionType
        TSIntersectionRefreshableTypeImpl(tscType, project)
      }
      TSTypeFlags.Index -> TSIndexRefreshableTypeImpl(tscType, project)
      TSTypeFlags.IndexedAccess -> TSIndexedAccessRefreshableTypeImpl(tscType, project)
      TSTypeFlags.Conditional -> {
        // the current value must be a ConditionalType
        tscType.value as ConditionalType
        // Unlike the other branches, the conditional type wrapper is given a JSTypeSource built
        // from the handle.
        TypeScriptCompilerConditionalTypeImpl(tscType, project, tscType.buildJSTypeSource(project))
      }
      TSTypeFlags.Substitution -> TSSubstitutionRefreshableTypeImpl(tscType, project)
      TSTypeFlags.NonPrimitive -> TSNonPrimitiveRefreshableTypeImpl(tscType, project)
      TSTypeFlags.TemplateLiteral -> TSTemplateLiteralRefreshableTypeImpl(tscType, project)
      TSTypeFlags.StringMapping -> null // TODO: support Uppercase, Lowercase, Capitalize, and Uncapitalize
      else -> {
        logger<TypeScriptCompilerTypeConverter>().error("Unknown TypeScript compiler type with flags ${tscType.flags}")
        null
      }
    }
  }

  /**
   * Returns null whenever toTSType does, for example for the compiler's error type or a
   * StringMapping type.
   */
  fun toJSType(tscType: TscRefreshableType<*>): JSType? = toTSType(tscType)?.asJSType()

  @RequiresReadLock
  fun findPsiElement(declaration: Declaration, debugInfoSource: Any): PsiElement? {
    // Stays null until the source file is found, so failures before that point are logged without
    // the language service name.
    var typeEvaluationSupport: TypeScriptServiceEvaluationSupportBase? = null
    // A null range is allowed only for a declaration that is itself a SourceFile; other
    // declarations are rejected further down.
    val range = declaration.getRange()

    // The walk starts at the declaration itself, so a declaration that already is a SourceFile is
    // found without climbing.
    val sourceFile = generateSequence<Node>(declaration) { it.parent }
      .firstOrNull { it.isSourceFile }
      .let {
        // A TscFreshDeclaration has to be converted with asSourceFile; any other node that is
        // neither kind counts as no source file.
        when (it) {
          is TscFreshDeclaration -> it.asSourceFile()
          is SourceFile -> it
          else -> null
        }
      }
    if (sourceFile == null) {
      // With no source file and no range, there is nothing to locate, so null is returned without
      // logging.
      if (range == null) {
        return null
      }
      else {
        return logErrorAndReturnNull(sourceFile, declaration, typeEvaluationSupport, debugInfoSource, "Cannot find SourceFile.")
      }
    }

    typeEvaluationSupport = sourceFile.getIdeTypeCheckerContext().typeEvaluationSupport
    val filePath = sourceFile.fileName
    // Waits at most the short timeout for the service to map the compiler's file name to a local
    // VirtualFile.
    val virtualFile = JSLanguageServiceUtil.awaitFuture(typeEvaluationSupport.findLocalFileByPath(filePath),
                                                        JSLanguageServiceUtil.getShortTimeout())
    if (virtualFile == null) {
      // files inside .zip archives are skipped without logging
      if (filePath.contains(".zip/")) {
        return null
      }
      else {
        return logErrorAndReturnNull(
          sourceFile, declaration, typeEvaluationSupport, debugInfoSource,
          "Cannot locate VirtualFile.",
          throttledLogger = VIRTUAL_FILE_NOT_FOUND_LOGGER
        )
      }
    }

    // The PSI-file logger is passed so that repeats of this failure go to its own throttled
    // logger.
    val psiFile = PsiManager.getInstance(project).findFile(virtualFile) ?: return logErrorAndReturnNull(
      sourceFile, declaration, typeEvaluationSupport, debugInfoSource,
      "Cannot find PsiFile.",
      virtualFile,
      throttledLogger = PSI_FILE_NOT_FOUND_LOGGER
    )

    // fast path - does not need to find elements
    if (declaration.isSourceFile) {
      return psiFile
    }

    // From here on the declaration is not a SourceFile, so a range is required to find a
    // sub-element.
    if (range == null) {
      return logErrorAndReturnNull(sourceFile, declaration, typeEvaluationSupport, debugInfoSource, "Range is null for non-SourceFile declaration.", virtualFile)
    }

    // The document is needed because the compiler reports zero-based line and character positions,
    // which must become document offsets.
    val document = PsiDocumentManager.getInstance(project).getDocument(psiFile) ?: return logErrorAndReturnNull(
      sourceFile, declaration, typeEvaluationSupport, debugInfoSource,
      "Cannot load document."
    )
    val convertedPos = try {
      document.getLineStartOffset(range.start.line) + range.start.character
    }
    catch (e: IndexOutOfBoundsException) {
      return logErrorAndReturnNull(
        sourceFile, declaration, typeEvaluationSupport, debugInfoSource,
        "Invalid range start: ${range.start}. ${e.message}",
        virtualFile,
        throttledLogger = DOCUMENT_MISMATCH_LOGGER
      )
    }
    if (document.getLineEndOffset(range.start.line) < convertedPos) {
      return logErrorAndReturnNull(
        sourceFile, declaration, typeEvaluationSupport, debugInfoSource,
        "Invalid range start: ${range.start}.",
        virtualFile,
        throttledLogger = DOCUMENT_MISMATCH_LOGGER
      )
    }
    // The end is converted and checked in the same way as the start.
    val convertedEnd = try {
      document.getLineStartOffset(range.end.line) + range.end.character
    }
    catch (e: IndexOutOfBoundsException) {
      return logErrorAndReturnNull(
        sourceFile, declaration, typeEvaluationSupport, debugInfoSource,
        "Invalid range end: ${range.end}. ${e.message}",
        virtualFile,
        throttledLogger = DOCUMENT_MISMATCH_LOGGER
      )
    }
    if (document.getLineEndOffset(range.end.line) < convertedEnd) {
      return logErrorAndReturnNull(
        sourceFile, declaration, typeEvaluationSupport, debugInfoSource,
        "Invalid range end: ${range.end}.",
        virtualFile,
        throttledLogger = DOCUMENT_MISMATCH_LOGGER
      )
    }

    // forceAllowTreeLoading lets findElementAt build the AST of psiFile inside the block.
    val (elementAtStartPos, elementAtEndPos) = AstLoadingFilter.forceAllowTreeLoading(psiFile) {
      // Injected elements are used only when both offsets land in the same injected file;
      // otherwise the lookup falls back to the host file.
      if (typeEvaluationSupport.supportsTypeScriptInInjections) {
        val injectedLanguageManager = InjectedLanguageManager.getInstance(project)
        val injectedAtStartPos = injectedLanguageManager.findInjectedElementAt(psiFile, convertedPos)
        val injectedAtEndPos = injectedLanguageManager.findInjectedElementAt(psiFile, convertedEnd)
        if (injectedAtStartPos != null && injectedAtEndPos != null && injectedAtStartPos.containingFile == injectedAtEndPos.containingFile) {
          return@forceAllowTreeLoading injectedAtStartPos to injectedAtEndPos
        }
      }
      // The range end is exclusive, so convertedEnd - 1 is the last character inside the
      // declaration.
      return@forceAllowTreeLoading psiFile.findElementAt(convertedPos) to psiFile.findElementAt(convertedEnd - 1)
    }
    if (elementAtStartPos == null) {
      return logErrorAndReturnNull(
        sourceFile, declaration, typeEvaluationSupport, debugInfoSource,
        "Cannot find elementAtStartPos, convertedPos: $convertedPos.",
        virtualFile,
        throttledLogger = CANNOT_FIND_END_ELEMENT_LOGGER
      )
    }
    if (elementAtEndPos == null) {
      return logErrorAndReturnNull(
        sourceFile, declaration, typeEvaluationSupport, debugInfoSource,
        "Cannot find elementAtEndPos, convertedEnd: $convertedEnd.",
        virtualFile,
        throttledLogger = CANNOT_FIND_END_ELEMENT_LOGGER
      )
    }

    // A range that starts on leading whitespace or a comment is moved forward to the next code
    // leaf.
    val startEl = when (elementAtStartPos) {
      is PsiWhiteSpace, is PsiComment -> PsiTreeUtil.nextCodeLeaf(elementAtStartPos)
      else -> elementAtStartPos
    }
    if (startEl == null) {
      return logErrorAndReturnNull(
        sourceFile, declaration, typeEvaluationSupport, debugInfoSource,
        "Cannot find startEl.",
        virtualFile,
        throttledLogger = CANNOT_FIND_END_ELEMENT_LOGGER
      )
    }

    // A trailing semicolon or comma is excluded by stepping to its previous sibling; if there is
    // no previous sibling, the token itself is kept.
    val endSkipDelimiters = when (elementAtEndPos.elementType) {
      JSTokenTypes.SEMICOLON, JSTokenTypes.COMMA -> elementAtEndPos.prevSibling ?: elementAtEndPos
      else -> elementAtEndPos
    }
    // Whitespace or comments left at the end are skipped backward to the last real element.
    val endSkipWs = when (endSkipDelimiters) {
      is PsiWhiteSpace, is PsiComment -> PsiTreeUtil.skipWhitespacesAndCommentsBackward(endSkipDelimiters)
      else -> endSkipDelimiters
    }
    if (endSkipWs == null) {
      return logErrorAndReturnNull(
        sourceFile, declaration, typeEvaluationSupport, debugInfoSource,
        "Cannot find endSkipWs.",
        virtualFile,
        throttledLogger = CANNOT_FIND_END_ELEMENT_LOGGER
      )
    }

    // getDeepestLast reduces the end to a leaf, so that both ends are leaves before the common
    // parent is computed.
    val endEl = PsiTreeUtil.getDeepestLast(endSkipWs)
    // The smallest element that contains both leaves spans the declaration's text.
    val rawCommonParent = PsiTreeUtil.findCommonParent(startEl, endEl)
    if (rawCommonParent == null) {
      return logErrorAndReturnNull(
        sourceFile, declaration, typeEvaluationSupport, debugInfoSource,
        "Cannot find rawCommonParent.",
        virtualFile,
        throttledLogger = CANNOT_FIND_END_ELEMENT_LOGGER
      )
    }

    val nonLeafTarget = skipLeafs(rawCommonParent)
    return adaptTarget(nonLeafTarget)
  }

  /**
   * Climbs from the common parent through wrappers of the same text range. For example, an
   * identifier foo whose parent is a reference expression covering exactly foo yields the
   * reference expression. The loop stops at the first parent that matches neither rule and returns
   * the element reached.
   */
  private fun skipLeafs(initial: PsiElement): PsiElement {
    var current = initial
    while (true) {
      val parent = current.parent

      // climb to an enclosing reference, property, field or definition with the same range,
      // or to the enum field that owns this name identifier
      if (parent.getTextRange() == current.getTextRange() && (parent is JSReferenceExpression || parent is JSProperty || parent is JSFieldVariable || parent is JSDefinitionExpression)) {
        current = parent
      }
      else if (parent is TypeScriptEnumField && parent.nameIdentifier == current) {
        current = parent
      }
      else {
        return current
      }
    }
  }

  /**
   * For export default of a class, returns the class itself. For a field statement that declares
   * exactly one variable, returns that variable. A statement with several variables is kept as it
   * is.
   */
  private fun adaptTarget(element: PsiElement): PsiElement {
    return when {
      element is ES6ExportDefaultAssignment && element.namedElement is TypeScriptClass -> element.namedElement!!
      element is ES6FieldStatementImpl && element.variables.size == 1 -> element.variables[0]
      else -> element
    }
  }

  /**
   * Always returns null, so callers can return its result directly. It compares three timestamps:
   * the VFS cached one, the file system's and the compiler source file's. From these it picks
   * which warning or error to log and which problem kind to record.
   */
  private fun logErrorAndReturnNull(
    sourceFile: SourceFile?,
    declaration: Declaration,
    typeEvaluationSupport: TypeScriptServiceEvaluationSupportBase?,
    debugInfoSource: Any,
    cause: String,
    virtualFile: VirtualFile? = null,
    throttledLogger: JSTooFrequentExceptionLogger? = null
  ): PsiElement? {
    val cachedTimestamp: Long? = virtualFile?.timeStamp
    // Any failure reading the file's modification time yields null, which turns off both timestamp
    // checks below.
    val fsTimestamp: Long? = virtualFile?.toNioPathOrNull()?.let {
      return@let try {
        Files.getLastModifiedTime(it).toMillis()
      }
      catch (ignored: Exception) {
        null
      }
    }
    val tsTimestamp: Long? = sourceFile?.getTimestamp()

    // The VFS is stale when its cached time differs from the file system's. In that case the
    // failure is logged as a warning only, and an asynchronous, non-recursive refresh of the file
    // is requested.
    if (fsTimestamp != null && cachedTimestamp != null && cachedTimestamp != fsTimestamp) {
      val message = "Failed to find PsiElement.\n$cause\n" +
                    "Timestamp mismatch in source file $virtualFile: cached=$cachedTimestamp, " +
                    "filesystem=$fsTimestamp (diff=${fsTimestamp - cachedTimestamp}ms)"
      // apply returns the throttled logger, so LOG is used only when no throttled logger was
      // passed.
      throttledLogger?.apply { warn(message) } ?: LOG.warn(message)
      TypeScriptCompilerErrorStatsCollector.failedToFindPsiElement(FindPsiElementProblemKind.VFS_OUT_OF_SYNC)
      virtualFile?.refresh(true, false)
    }
    else if (fsTimestamp != null && tsTimestamp != null && tsTimestamp < fsTimestamp) {
      val message = "Failed to find PsiElement.\n$cause\n" +
                    "Timestamp mismatch in the TypeScript type in file $virtualFile: type=$tsTimestamp, " +
                    "filesystem=$fsTimestamp (diff=${fsTimestamp - tsTimestamp}ms)"
      throttledLogger?.apply { warn(message) } ?: LOG.warn(message)
      TypeScriptCompilerErrorStatsCollector.failedToFindPsiElement(FindPsiElementProblemKind.TYPE_OUT_OF_SYNC)
    }
    else {
      val languageService = typeEvaluationSupport?.service?.javaClass?.simpleName
      // A refreshable object is printed through its current value; any other source object is
      // printed as is.
      val originElement = debugInfoSource as? TscRefreshableObject ?: debugInfoSource
      val message = """
          |Failed to find PsiElement for declaration:
          |$declaration
          |$cause
          |Language service: $languageService
          |Timestamps: filesystem=$fsTimestamp, vfs=$cachedTimestamp, ts=$tsTimestamp
          |Source object:
          |${(originElement as? TscRefreshableObject)?.value ?: originElement}
        """.trimMargin()
      throttledLogger?.apply { error(message, RuntimeException(cause)) }
      ?: LOG.error(message, RuntimeException(cause))

      if (virtualFile == null) {
        TypeScriptCompilerErrorStatsCollector.failedToFindPsiElement(FindPsiElementProblemKind.FILE_NOT_FOUND)
      }
      else {
        TypeScriptCompilerErrorStatsCollector.failedToFindPsiElement(FindPsiElementProblemKind.OTHER)
      }
    }
    return null
  }

  /**
   * Resolves the signature's declaration to PSI and uses it as the type source, with an empty
   * explicitly declared source when the PSI is not found. A generic function type is built only
   * when at least one type parameter converted.
   */
  fun toJSType(signature: TscRefreshableSignature): JSType {
    val signatureDeclaration = signature.getDeclaration()
    val declaration = signatureDeclaration?.let {
      findPsiElement(it, signature)
    }

    val parameters = signature.getSymbols(Signature::parameters).map {
      val declarations: List<Declaration>? = it.declarations
      var isOptional = false
      var isRest = false
      // Optional and rest markers are read only when the parameter symbol has exactly one
      // declaration and it resolves to a JSParameter. With several merged declarations both
      // markers stay false.
      if (declarations != null && declarations.size == 1) {
        val psiElement = findPsiElement(declarations[0], signature)
        if (psiElement is JSParameter) {
          isOptional = psiElement.isOptional
          isRest = psiElement.isRest
        }
      }

      // The parameter's type always comes from the compiler symbol, never from the PSI.
      val compilerType = TypeScriptCompilerSymbolType(it, project)
      // A rest parameter's type is wrapped in JSRestTypeImpl with the same source as the symbol
      // type.
      val parameterType = if (isRest) JSRestTypeImpl(compilerType, compilerType.source) else compilerType
      return@map JSParameterTypeDecoratorImpl(it.escapedName, parameterType, isOptional, isRest, true)
    }

    // A null list of type parameters becomes an empty list. Any type parameter that does not
    // convert to a TypeScriptGenericParameterImpl is dropped by mapNotNull.
    val typeParameters = signature.tryGetTypesOrdered(Signature::typeParameters)?.mapNotNull {
      val genericParameterImpl = toJSType(it as TscRefreshableType<*>) as? TypeScriptGenericParameterImpl
      if (genericParameterImpl != null) {
        val typeGenericId = genericParameterImpl.genericId
        val constraintType = genericParameterImpl.constraintType
        // The constraint, when present, becomes the generic's super type.
        val superTypeSource = constraintType?.let { NotNullLazyValue.createConstantValue(it) }
        var defaultTypeSource: NotNullLazyValue<JSType>? = null
        // The declared default is used when present; the constraint is consulted only when there
        // is no default.
        val defaultTypeArgumentType = it.tryGetType(TypeParameter::default)
                                      ?: it.tryGetType(TypeParameter::constraint)
        if (defaultTypeArgumentType != null) {
          // The default is converted lazily on first access, and falls back to any with the
          // generic's source if conversion yields null. For T extends string with no default, the
          // default becomes string.
          defaultTypeSource = NotNullLazyValue.atomicLazy { toJSType(defaultTypeArgumentType) ?: JSAnyType.get(genericParameterImpl.source) }
        }
        // The context source is the empty explicitly declared source for every type parameter.
        val contextTypeSource = JSTypeSource.EMPTY_TS_EXPLICITLY_DECLARED
        val isConst = genericParameterImpl.isConst
        return@mapNotNull TypeScriptGenericDeclarationTypeImpl(typeGenericId, superTypeSource, defaultTypeSource, contextTypeSource, isConst)
      }
      return@mapNotNull null
    }
                         ?: emptyList()

    val source = if (declaration != null) JSTypeSourceFactory.createTypeSource(declaration, true)
    else JSTypeSource.EMPTY_TS_EXPLICITLY_DECLARED

    // The return type is null when the signature has no resolved return type or it cannot be
    // converted.
    val signatureReturnType = signature.tryGetType(Signature::resolvedReturnType)?.let{ toJSType(it) }
    val returnType = signatureReturnType

    if (typeParameters.isNotEmpty()) {
      return TypeScriptJSFunctionTypeImpl(source, typeParameters, parameters, null, returnType)
    }
    return JSFunctionTypeImpl(source, parameters, returnType)
  }

  /**
   * Null input gives null. If any argument fails to convert, the result is an empty list rather
   * than a partial one; for example, string followed by the error type gives an empty list.
   */
  fun convertTypeArguments(typeArguments: List<TscRefreshableType<*>>?): List<JSType>? {
    if (typeArguments == null) return null
    val convertedTypeArguments = mutableListOf<JSType>()
    for (typeArgument in typeArguments) {
      val jsType = toJSType(typeArgument)
      if (jsType == null) {
        return emptyList()
      }
      else {
        convertedTypeArguments.add(jsType)
      }
    }
    return convertedTypeArguments
  }

  /**
   * LOG is the fallback logger for logErrorAndReturnNull. The four JSTooFrequentExceptionLogger
   * instances, each built over LOG, are passed for separate categories of findPsiElement failures.
   */
  companion object {
    val LOG: Logger = Logger.getInstance(TypeScriptCompilerTypeConverter::class.java)
    private val VIRTUAL_FILE_NOT_FOUND_LOGGER = JSTooFrequentExceptionLogger(LOG)
    private val PSI_FILE_NOT_FOUND_LOGGER = JSTooFrequentExceptionLogger(LOG)
    private val DOCUMENT_MISMATCH_LOGGER = JSTooFrequentExceptionLogger(LOG)
    private val CANNOT_FIND_END_ELEMENT_LOGGER = JSTooFrequentExceptionLogger(LOG)
  }
}
