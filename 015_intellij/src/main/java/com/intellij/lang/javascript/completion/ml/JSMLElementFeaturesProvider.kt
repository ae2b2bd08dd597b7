/*
 * Computes two machine-learning completion features for JavaScript lookup elements: how closely
 * the words of a candidate's name match the words of the expected type, and the words of the name
 * of the element being initialized. It runs only when completion happens inside a reference
 * expression in a supported dialect and the lookup has a PSI element; otherwise it returns an
 * empty map. Both target word lists are computed on first use and stored in the CompletionLocation
 * user data, so later elements at the same location reuse them. All names are reduced to lowercase
 * words before comparison.
 */
package com.intellij.lang.javascript.completion.ml

import com.intellij.codeInsight.completion.CompletionLocation
import com.intellij.codeInsight.completion.ml.ContextFeatures
import com.intellij.codeInsight.completion.ml.ElementFeatureProvider
import com.intellij.codeInsight.completion.ml.MLFeatureValue
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory
import com.intellij.lang.javascript.psi.JSNamespace
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType
import com.intellij.lang.javascript.psi.types.JSWrapperType
import com.intellij.openapi.util.Key
import com.intellij.psi.codeStyle.NameUtil
import kotlin.math.max

/**
 * Reported when either word list is empty, so a missing target yields 0.0 rather than a division
 * by zero.
 */
private const val DEFAULT_SIMILARITY = 0.0

private val EXPECTED_TYPE_WORDS_KEY = Key.create<List<String>>("js.ml.expected.type.words")

private val INITIALIZED_ELEMENT_WORDS_KEY = Key.create<List<String>>("js.ml.initialized.element.words")

class JSMLElementFeaturesProvider : ElementFeatureProvider {
  override fun getName(): String = "js"

  override fun calculateFeatures(element: LookupElement,
                                 location: CompletionLocation,
                                 contextFeatures: ContextFeatures): MutableMap<String, MLFeatureValue> {
    val psi = location.completionParameters?.originalPosition ?: return mutableMapOf()
    val language = DialectDetector.languageOfElement(psi)
    if (!isJSMLSupported(language)) return mutableMapOf()

    val parent = location.completionParameters?.position?.parent
    if (parent !is JSReferenceExpression) return mutableMapOf()
    if (element.psiElement == null) return mutableMapOf()

    // Words are computed once per completion location and cached in its user data
    val expectedTypeWords = location.getUserData(EXPECTED_TYPE_WORDS_KEY) ?: run {
      // A null expected type caches an empty list, and an empty list is not null, so the lookup is
      // not repeated at this location.
      val type = JSDialectSpecificHandlersFactory.findExpectedType(parent)
      val result = type?.identifiersFromType()
                     ?.flatMap { it.wordsFromQualifiedName() } ?: emptyList()
      location.putUserData(EXPECTED_TYPE_WORDS_KEY, result)
      result
    }

    val initializedElementWords = location.getUserData(INITIALIZED_ELEMENT_WORDS_KEY) ?: run {
      // For example, completing `const userName = |` gives "userName", which becomes the words
      // user and name.
      val initialized = JSPsiImplUtils.getInitializedElement(parent, true, true)?.name
      val result = initialized?.wordsFromQualifiedName() ?: emptyList()
      location.putUserData(INITIALIZED_ELEMENT_WORDS_KEY, result)
      result
    }

    var expectedTypeSimilarity = DEFAULT_SIMILARITY
    var initializedNameSimilarity = DEFAULT_SIMILARITY

    // When both targets are empty, the candidate's name is not split and both features stay 0.0.
    if (expectedTypeWords.isNotEmpty() || initializedElementWords.isNotEmpty()) {
      val identifierWords = element.lookupString.wordsFromQualifiedName()
      expectedTypeSimilarity = getIdentifiersSimilarity(identifierWords, expectedTypeWords)
      initializedNameSimilarity = getIdentifiersSimilarity(identifierWords, initializedElementWords)
    }

    // A new map is built on each call, and its keys are the feature names the model sees.
    return hashMapOf(
      "expected_type_similarity" to MLFeatureValue.float(expectedTypeSimilarity),
      "initialized_name_similarity" to MLFeatureValue.float(initializedNameSimilarity),
    )
  }

  // Divides the number of candidate words found among the target words by the longer list's
  // length, so the result stays within 0 to 1. For example, [user, name] against [user, id, list]
  // gives 1/3.
  private fun getIdentifiersSimilarity(identifierWords: List<String>, targetWords: List<String>): Double {
    return if (identifierWords.isEmpty() || targetWords.isEmpty())
      DEFAULT_SIMILARITY
    else identifierWords.count { targetWords.contains(it) }.toDouble() / max(identifierWords.size, targetWords.size).toDouble()
  }

  // Only the last dot segment is used, split on underscores and then on word boundaries. For
  // example, "ns.my_userName" becomes my, user and name.
  private fun String.wordsFromQualifiedName(): List<String> = split('.').last().split('_').flatMap { NameUtil.nameToWordsLowerCase(it) }

  // Walks the type recursively. A generic adds its base type and every argument, a union or
  // intersection adds each member, and a wrapper adds its original type. Only JSNamespace adds
  // text, and every other type adds nothing.
  private fun JSType.identifiersFromType(): List<String> {
    return when (this) {
      is JSGenericTypeImpl -> {
        val result = mutableListOf<String>()
        result.addAll(type.identifiersFromType())
        result.addAll(arguments.flatMap { it.identifiersFromType() })
        result
      }
      is JSUnionOrIntersectionType -> types.flatMap { it.identifiersFromType() }
      is JSWrapperType -> originalType.identifiersFromType()
      is JSNamespace -> listOf(getTypeText(JSType.TypeTextFormat.SIMPLE))
      else -> listOf()
    }
  }
}
