/*
 * Helpers that turn names and types into lowercase word lists, find the library source root of a
 * file, and keep a computed value in a holder's user data until PSI changes. identifiersFromType
 * walks a type tree recursively and hands namespace types to wordsFromQualifiedName, which does
 * the actual splitting.
 */
package com.intellij.lang.javascript.completion.ml

import com.intellij.lang.javascript.psi.JSNamespace
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType
import com.intellij.lang.javascript.psi.types.JSWrapperType
import com.intellij.lang.javascript.psi.util.SoftlyCachedValue
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.codeStyle.NameUtil
import com.intellij.psi.util.PsiModificationTracker

/**
 * Whether completion items in the language are ranked by the model, so their features are worth computing: the TypeScript
 * dialects, the ones the registered ranking model takes.
 */
fun isJSMLSupported(language: com.intellij.lang.Language?): Boolean =
  language is com.intellij.lang.javascript.JSLanguageDialect && language.optionHolder.isTypeScript

/**
 * Only the last dotted segment is used. It is split at underscores, and each piece is split into
 * lowercase words; for example "a.b.my_fooBar" gives ["my", "foo", "bar"].
 */
fun wordsFromQualifiedName(name: String): List<String> {
  return name.split('.').last().split('_').flatMap { NameUtil.nameToWordsLowerCase(it) }
}

/**
 * Files outside any library give null; for library files the result is the containing source root,
 * which can itself be null.
 */
fun getLibrarySourceRootForFile(fileIndex: ProjectFileIndex, file: VirtualFile): VirtualFile? {
  if (!fileIndex.isInLibrary(file)) return null
  return fileIndex.getSourceRootForFile(file)
}

// Returns the cached value while PSI is unchanged, otherwise recomputes and caches it softly.
private fun <T : Any> UserDataHolder.getOrPutSoftUserData(key: Key<SoftlyCachedValue<T>>,
                                                          project: Project,
                                                          calc: () -> T): T {
  var result = getUserData(key)
  return (result?.upToDateOrNull ?:
          calc().let {
            // The wrapper is tied to the project's PSI modification tracker, so later reads of
            // upToDateOrNull give null after a PSI change and the value is recomputed.
            result = SoftlyCachedValue(it, PsiModificationTracker.getInstance(project))
            putUserData(key, result!!)
            it
          })
}

/**
 * Generic types give the words of the base type followed by those of each argument, in order.
 * Union and intersection types concatenate the words of each member, and wrapper types use their
 * original type. Namespace types are split by their simple type text, and every other kind gives
 * an empty list. For example, a generic whose base is namespace Promise and whose argument is
 * namespace MyItem gives ["promise", "my", "item"].
 */
fun identifiersFromType(type: JSType): List<String> {
  return when (type) {
    is JSGenericTypeImpl -> {
      val list = mutableListOf<String>()
      list.addAll(identifiersFromType(type.getType()))
      list.addAll(type.getArguments().flatMap { identifiersFromType(it) })
      list
    }
    is JSUnionOrIntersectionType -> {
      type.getTypes().flatMap { identifiersFromType(it) }
    }
    is JSWrapperType -> {
      identifiersFromType(type.originalType)
    }
    is JSNamespace -> {
      wordsFromQualifiedName(type.getTypeText(JSType.TypeTextFormat.SIMPLE))
    }
    else -> emptyList()
  }
}
