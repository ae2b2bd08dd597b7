/*
 * Builds inlay hint presentations that show a JavaScript or TypeScript type as small text, with
 * nested parts wrapped in collapsible pieces. The two public methods wrap the recursive hint in a
 * rounded background. hint expands the type and sends it by kind to the array, union or
 * intersection, tuple, class or generic, and record renderers, or shows its text directly. Each
 * renderer calls hint again for nested types with depth + 1, and anything deeper than MAX_DEPTH
 * becomes "...". A collapsible piece starts as "..." when its level is above the folding level
 * given to the constructor, or when it holds too many members.
 */
package com.intellij.lang.javascript.editing

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.SequencePresentation
import com.intellij.codeInsight.hints.presentation.SpacePresentation
import com.intellij.lang.javascript.psi.JSRecordType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSType.CompositeStructure
import com.intellij.lang.javascript.psi.JSType.TypeTextFormat
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.javascript.psi.types.JSArrayType
import com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory.flattenBooleanTypesForUnion
import com.intellij.lang.javascript.psi.types.JSContextualUnionType
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl
import com.intellij.lang.javascript.psi.types.JSLiteralType
import com.intellij.lang.javascript.psi.types.JSNamedType
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl
import com.intellij.lang.javascript.psi.types.JSResolvableType
import com.intellij.lang.javascript.psi.types.JSTupleType
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType
import com.intellij.lang.javascript.psi.types.JSWidenType.isConstContext
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations.expandAndOptimizeTypeRecursive
import com.intellij.util.ProcessingContext
import com.intellij.util.containers.ContainerUtil
import java.util.stream.Collectors

/**
 * myFoldingLevel is compared with the level argument, which starts at 0 and rises only for generic
 * type arguments, so it sets how deeply nested generic arguments start folded.
 */
class JSTypeHintsPresentationFactory(private val myFactory: PresentationFactory, private val myFoldingLevel: Int) {
  private fun hint(originalType: JSType, level: Int, depth: Int): InlayPresentation {
    // Stops runaway recursion on deeply nested or self-referencing types. Depth 11 gives just
    // "...".
    if (depth > MAX_DEPTH) {
      return myFactory.smallText(PLACEHOLDER_MARK)
    }

    // Dispatch uses the expanded type, not the one passed in. A literal that allows widening and
    // is outside a const context is shown as its widened type.
    return when (val type = expandAndOptimizeTypeRecursive(originalType)) {
      is JSArrayType -> arrayTypeHint(type, level, depth)
      is JSUnionOrIntersectionType -> compositeTypeHint(type, level, depth)
      is JSLiteralType -> if (type.allowWidening() && !isConstContext(type.getSourceElement())) getTypeText(type.widen(true)) else getTypeText(type)
      is JSTupleType -> tupleTypeHint(type, level, depth)
      is JSNamedType -> classTypeHint(type, level, depth)
      is JSGenericTypeImpl -> classTypeHint(type, level, depth)
      is JSRecordTypeImpl -> recordTypeHint(type, level, depth)
      else -> getTypeText(type)
    }
  }

  /**
   * Renders the element type between a prefix and "[]" and starts folded only by level.
   */
  private fun arrayTypeHint(type: JSArrayType, level: Int, depth: Int): InlayPresentation {
    var prefixText = ""
    if (type.isReadonly) {
      prefixText = "readonly "
    }

    // A union or intersection element needs parentheses, so the hint reads "(A | B)[]" and not "A
    // | B[]".
    if (type.type is CompositeStructure) prefixText += "("

    // With no readonly flag and no parenthesis, a zero-size space stands in as the prefix.
    val prefix = if (prefixText.isNotEmpty()) myFactory.smallText(prefixText) else emptyPresentation()

    val postfix = myFactory.smallText(if (type.type is CompositeStructure) ")[]" else "[]")
    return myFactory.collapsible(prefix,
                                 myFactory.smallText(PLACEHOLDER_MARK),
                                 { hint(type.type, level, depth + 1) },
                                 postfix,
                                 level > myFoldingLevel)
  }

  /**
   * Tuples with one element or none skip the identical-element check and use the general layout
   * below.
   */
  private fun tupleTypeHint(type: JSTupleType, level: Int, depth: Int): InlayPresentation {
    if (type.types.size > 1) {
      var areAllIdentical = true
      val firstType = expandAndOptimizeTypeRecursive(type.types[0])
      val context = ProcessingContext()

      for ((index, type1) in type.types.withIndex()) {
        if (index == 0) {
          continue
        }
        // Compares expanded types with one ProcessingContext shared across the loop, and stops at
        // the first mismatch.
        areAllIdentical = areAllIdentical && expandAndOptimizeTypeRecursive(type1).isEquivalentTo(firstType, context, true)
        if (!areAllIdentical) {
          break
        }
      }

      // a tuple of identical element types is shown collapsed as "[T xN]"
      if (areAllIdentical) {
        // This form always starts folded. For example, [string, string, string] shows as "[string
        // x3]", and unfolding lists all three.
        val presentation1 = myFactory.smallText(if (type.isReadonly()) "readonly [" else "[")
        val presentation2 = myFactory.smallText("]")
        return myFactory.collapsible(presentation1, myFactory.seq(hint(firstType, level, depth + 1), myFactory.smallText(" x${type.types.size}")),
                                     { join(type.types.map { hint(it, level, depth + 1) }, ", ") }, presentation2, true)
      }
    }

    val presentation1 = myFactory.smallText(if (type.isReadonly()) "readonly [" else "[")
    val presentation2 = myFactory.smallText("]")
    // Starts folded above the folding level or when there are more than two elements, so a
    // three-element tuple shows "[...]". An empty tuple shows "[]" unless its level is above the
    // folding level.
    return myFactory.collapsible(presentation1, myFactory.smallText(PLACEHOLDER_MARK),
                                 { join(type.types.map { hint(it, level, depth + 1) }, ", ") }, presentation2,
                                 level > myFoldingLevel || type.types.size > MAX_TYPES_IN_COMPOSITE)
  }

  private fun compositeTypeHint(type: JSUnionOrIntersectionType, level: Int, depth: Int): InlayPresentation {
    // For the base composite type, the presentable member list is used in place of the raw types.
    var types = if (type is JSCompositeTypeBaseImpl) type.getPresentableTypes(TypeTextFormat.PRESENTABLE) else type.types

    if (type is JSContextualUnionType) {
      // Boolean members are flattened for contextual unions. If one type is left, it is shown on
      // its own without any separator.
      types = flattenBooleanTypesForUnion(types).collect(Collectors.toList())

      if (types.size == 1) {
        return hint(types[0], level, depth + 1)
      }
    }

    // A contextual union always uses " | ", even if it does not report itself as a union type.
    val separator = if (type.isUnionType || type is JSContextualUnionType) " | " else " & "

    val presentation1 = emptyPresentation()
    val presentation2 = emptyPresentation()

    // members whose widened type text is the same are shown only once
    return myFactory.collapsible(presentation1, myFactory.seq(hint(types[0], level, depth + 1),
                                                              myFactory.smallText("$separator ...")),
                                 {
                                   // distinctBy keeps the first member of each group, so member
                                   // order is preserved.
                                   join(types.distinctBy { (if (it is JSLiteralType && it.allowWidening() && !isConstContext(it.getSourceElement())) it.widen(true) else it).getTypeText(TypeTextFormat.PRESENTABLE) }
                                          .map { hint(it, level, depth + 1) }, separator)
                                 }, presentation2,
                                 level > myFoldingLevel || types.size > MAX_TYPES_IN_COMPOSITE)
  }

  /**
   * A zero-width, zero-height space used where a prefix or suffix is needed but nothing should
   * show.
   */
  private fun emptyPresentation() = SpacePresentation(0, 0)

  /**
   * A null type is shown as the text of the any type.
   */
  private fun getTypeText(type: JSType?) : InlayPresentation = myFactory.smallText((type ?: JSAnyType.get(null, true)).getTypeText(TypeTextFormat.PRESENTABLE))

  /**
   * Places the separator text only between items. One item gives just that item, and no items give
   * an empty sequence.
   */
  private fun join(presentations: Iterable<InlayPresentation>, text: String): InlayPresentation {
    val seq = arrayListOf<InlayPresentation>()
    var first = true
    for (presentation in presentations) {
      if (!first) {
        seq.add(myFactory.smallText(text))
      }
      seq.add(presentation)
      first = false
    }
    return myFactory.seq(*seq.toTypedArray())
  }

  private fun recordTypeHint(recordType: JSRecordTypeImpl, level: Int, depth: Int) : InlayPresentation {
    // This check matches the one in hint, but shows braces, "{...}".
    if (depth > MAX_DEPTH) {
      return myFactory.smallText("{${PLACEHOLDER_MARK}}")
    }

    val prologue = myFactory.smallText("{")
    val skip = myFactory.smallText(PLACEHOLDER_MARK)
    val epilogue = myFactory.smallText("}")

    val typeMembers = (recordType).getTypeMembers()
    return myFactory.collapsible(prologue, skip, {
      val presentations = arrayListOf<InlayPresentation>()
      // Members are shown in source order. Members without a single source element sort last, with
      // Int.MAX_VALUE.
      for ((j, typeMember) in typeMembers.sortedBy { it.memberSource.singleElement?.textOffset ?: Int.MAX_VALUE }.withIndex()) {
        if (j != 0) {
          presentations.add(myFactory.smallText(", "))
        }

        // Only the parameter list is shown, e.g. "(a?: T, ...rest: U)", or "new (...)" for
        // construct signatures.
        if (typeMember is JSRecordType.CallSignature) {
          val element: InlayPresentation = join(typeMember.parameterTypeDecorators.map {
            myFactory.seq(myFactory.smallText("${if (it.isRest) "..." else ""}${it.name}${if (it.isOptional) "?" else ""}: "),
                          hint(it.inferredType, level, depth + 1))
          }, ", ")

          presentations.add(myFactory.seq(
            myFactory.smallText(if (typeMember.hasNew()) "new (" else "("),
            element,
            myFactory.smallText(")")
          ))
        }
        else if (typeMember is JSRecordType.IndexSignature) {
          // The index parameter is always labelled "p", whatever its declared name.
          presentations.add(myFactory.seq(
            myFactory.smallText("[p: "),
            hint(typeMember.memberParameterType, level, depth + 1),
            myFactory.smallText("]: "),
            hint(typeMember.memberType, level, depth + 1)
          ))
        }
        else if (typeMember is JSRecordType.PropertySignature) {
          presentations.add(myFactory.seq(
            myFactory.smallText("${if (typeMember.isConst) "readonly " else ""}${typeMember.memberName}${if (typeMember.isOptional) "?: " else ": "}"),
            hint(typeMember.jsType, level, depth + 1)
          ))
        }
      }

      myFactory.seq(*presentations.toTypedArray())
    },
                                 epilogue,
                                 level > myFoldingLevel || typeMembers.size > MAX_PROPERTIES)
  }

  private fun classTypeHint(classType: JSType, level: Int, depth: Int) : InlayPresentation {
    // A generic array such as Array<T> is turned into an array type and rendered again at the same
    // depth, so it shows as "T[]".
    if (classType is JSGenericTypeImpl && JSArrayType.isGenericArray(classType)) {
      return hint(JSArrayType.GenericArrayBuilder.asArrayIfGenericType(classType), level, depth)
    }

    val type = if (classType is JSGenericTypeImpl) classType.type else classType
    // Types that cannot be resolved fall back to plain type text.
    if (type !is JSResolvableType) {
      return getTypeText(classType)
    }

    val info = type.resolveType()
    // Only the first declaration found is used. If it has no name, the plain type text is shown.
    val aClass = ContainerUtil.getFirstItem(info.declarations)
    if (aClass is JSQualifiedNamedElement && aClass.name != null) {
      val name = aClass.name!!
      // The name is clickable. The navigation target is resolved again when used, not taken from
      // the earlier lookup.
      val className = myFactory.psiSingleReference(myFactory.smallText(name)) { ContainerUtil.getFirstItem(type.resolveType().declarations) }
      if (classType !is JSGenericTypeImpl) {
        return className
      }

      val presentations = mutableListOf(className)

      val prologue = myFactory.smallText("<")
      val skip = myFactory.smallText(PLACEHOLDER_MARK)
      val epilogue = myFactory.smallText(">")
      // Type arguments go inside "<" and ">" and are folded only by level.
      val collapsible = myFactory.collapsible(prologue, skip, { parametersHint(classType, level, depth) }, epilogue, level > myFoldingLevel)
      presentations.add(collapsible)

      return SequencePresentation(presentations)
    }

    return getTypeText(classType)
  }

  /**
   * Arguments are rendered at level + 1. With folding level 0, Map<string, Set<number>> shows as
   * "Map<string, Set<...>>": Map's arguments sit at level 0, and Set's at level 1, which is above
   * 0.
   */
  private fun parametersHint(classType: JSGenericTypeImpl, level: Int, depth: Int): InlayPresentation {
    return join(classType.arguments.map {
      hint(it, level + 1, depth + 1)
    }, ", ")
  }

  fun typeHint(type: JSType): InlayPresentation {
    // Level and depth both start at 0 for a top-level hint.
    return myFactory.roundWithBackground(hint(type, 0, 0))
  }

  fun typeHintWithColon(type: JSType): InlayPresentation {
    return myFactory.roundWithBackground(myFactory.seq(myFactory.smallText(": "), hint(type, 0, 0)))
  }

  companion object {
    private const val PLACEHOLDER_MARK = "..."
    private const val MAX_DEPTH = 10
    /**
     * The count limits are exclusive: two members stay open by count, and three start folded.
     */
    private const val MAX_TYPES_IN_COMPOSITE = 2
    private const val MAX_PROPERTIES = 2
  }
}
