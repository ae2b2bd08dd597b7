/*
 * Builds inlay hint presentations that show a JavaScript/TypeScript type as short text, with parts
 * that can be folded behind "..." and expanded on click. The entry points wrap the output of the
 * recursive hint, which expands and simplifies the type and then hands it to a builder for arrays,
 * tuples, unions or intersections, records, classes and generics. Every builder adds the length of
 * the text it emits eagerly to one shared Ref counter. Parts that start folded are built lazily
 * and are not counted. After the build, the total decides whether the whole hint starts collapsed.
 */
package com.intellij.lang.javascript.editing

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.SequencePresentation
import com.intellij.codeInsight.hints.presentation.SpacePresentation
import com.intellij.lang.javascript.psi.JSRecordType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.javascript.psi.types.JSArrayType
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl
import com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl
import com.intellij.lang.javascript.psi.types.JSContextualUnionType
import com.intellij.lang.javascript.psi.types.JSEvaluableType
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl
import com.intellij.lang.javascript.psi.types.JSLiteralType
import com.intellij.lang.javascript.psi.types.JSNamedType
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl
import com.intellij.lang.javascript.psi.types.JSResolvableType
import com.intellij.lang.javascript.psi.types.JSTupleType
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType
import com.intellij.lang.javascript.psi.types.JSWidenType
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations
import com.intellij.openapi.util.Ref
import com.intellij.util.ProcessingContext
import com.intellij.util.containers.ContainerUtil
import java.util.stream.Collectors

/**
 * Nested type arguments sit deeper than myFoldingLevel when their level exceeds it, and their
 * groups start folded; level grows only in parametersHint.
 */
class JSTypeHintsPresentationFactory(private val myFactory: PresentationFactory,
                                     private val myFoldingLevel: Int) {

  fun typeHint(type: JSType): InlayPresentation {
    return myFactory.roundWithBackground(inlayHintPresentation(type))
  }

  fun typeHintWithColon(type: JSType): InlayPresentation {
    return myFactory.roundWithBackground(
      myFactory.seq(
        myFactory.smallText(": "),
        inlayHintPresentation(type)
      ))
  }

  /**
   * The counter starts at zero and only holds text built before the check. If it passes MAX_LENGTH
   * (30), the finished hint is shown as one "..." that expands to it.
   */
  private fun inlayHintPresentation(type: JSType): InlayPresentation {
    val ref = Ref.create(0)
    val hint = hint(type, 0, 0, ref)
    return if (ref.get() > MAX_LENGTH) {
      myFactory.collapsible(emptyPresentation(), myFactory.smallText(PLACEHOLDER_MARK), { hint }, emptyPresentation(), true)
    }
    else {
      hint
    }
  }

  /**
   * depth counts every nesting step and caps recursion at MAX_DEPTH. level counts only
   * generic-argument nesting and drives folding. length is the shared counter.
   */
  internal fun hint(originalType: JSType?, level: Int, depth: Int, length: Ref<Int>): InlayPresentation {
    if (depth > MAX_DEPTH) {
      return myFactory.smallText(PLACEHOLDER_MARK)
    }

    // Evaluable types are expanded first so the kind checks below see the resolved type, and
    // composites are then simplified before dispatch.
    var type = if (originalType is JSEvaluableType) TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(originalType) else originalType
    type = JSCompositeTypeImpl.optimizeTypeIfComposite(type, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE)

    return when {
      type is JSArrayType -> arrayTypeHint(type, level, depth, length)
      type is JSUnionOrIntersectionType -> compositeTypeHint(type, level, depth, length)
      // A widenable literal outside a const context is shown by its widened type text instead of
      // the literal itself.
      type is JSLiteralType -> if (type.allowWidening() && !JSWidenType.isConstContext(type.sourceElement)) getTypeText(type.widen(true), length) else getTypeText(type, length)
      type is JSTupleType -> tupleTypeHint(type, level, depth, length)
      type is JSNamedType -> classTypeHint(type, level, depth, length)
      type is JSGenericTypeImpl -> classTypeHint(type, level, depth, length)
      type is JSRecordTypeImpl -> recordTypeHint(type, level, depth, length)
      else -> getTypeText(type, length)
    }
  }

  /**
   * For a readonly array of a composite element this adds "readonly (" (10) plus ")[]" (3), giving
   * 13 to the length.
   */
  private fun arrayTypeHint(type: JSArrayType, level: Int, depth: Int, length: Ref<Int>): InlayPresentation {
    var prefixText = ""
    if (type.isReadonly) {
      prefixText = "readonly "
    }
    if (type.type is JSType.CompositeStructure) {
      prefixText += "("
    }
    val prefix = if (prefixText.isNotEmpty()) myFactory.smallText(prefixText) else emptyPresentation()
    val postfixText = if (type.type is JSType.CompositeStructure) ")[]" else "[]"
    val postfix = myFactory.smallText(postfixText)
    length.set(length.get() + prefixText.length + postfixText.length)

    // Above the folding level the element hint is not built until expanded, so its text does not
    // count toward the length check.
    val startWithPlaceholder = level > myFoldingLevel
    return myFactory.collapsible(prefix, myFactory.smallText(PLACEHOLDER_MARK), precomputeIf(!startWithPlaceholder) {
      hint(type.type, level, depth + 1, length)
    }, postfix, startWithPlaceholder)
  }

  private fun tupleTypeHint(type: JSTupleType, level: Int, depth: Int, length: Ref<Int>): InlayPresentation {
    val prefixText = if (type.isReadonly) "readonly [" else "["
    val suffixText = "]"
    length.set(length.get() + prefixText.length + suffixText.length)

    // When every element is equivalent to the first after expansion, the tuple is shown compactly,
    // e.g. [string, string, string] as "[string x3]". Expanding shows the full list, which is
    // built only then.
    if (type.types.size > 1) {
      var areAllIdentical = true
      val firstType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type.types[0])
      val context = ProcessingContext()
      for ((index, jsType) in type.types.withIndex()) {
        if (index == 0) continue
        areAllIdentical = areAllIdentical && TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(jsType)!!.isEquivalentTo(firstType, context, true)
        if (!areAllIdentical) break
      }
      if (areAllIdentical) {
        val prefix = myFactory.smallText(prefixText)
        val postfix = myFactory.smallText(suffixText)
        return myFactory.collapsible(
          prefix,
          myFactory.seq(
            hint(firstType!!, level, depth + 1, length),
            myFactory.smallText(" x" + type.types.size)
          ),
          {
            join(type.types.map { hint(it, level, depth + 1, length)}, ", ")
          },
          postfix,
          true
        );
      }
    }

    // Tuples of more than MAX_TYPES_IN_COMPOSITE (2) elements also start folded.
    val startWithPlaceholder = level > myFoldingLevel || type.types.size > MAX_TYPES_IN_COMPOSITE
    return myFactory.collapsible(myFactory.smallText(prefixText), myFactory.smallText(PLACEHOLDER_MARK), precomputeIf(!startWithPlaceholder) {
      join(type.types.map { hint(it, level, depth + 1, length) }, ", ")
    }, myFactory.smallText(suffixText), startWithPlaceholder)
  }

  private fun compositeTypeHint(type: JSUnionOrIntersectionType,
                                level: Int,
                                depth: Int,
                                length: Ref<Int>): InlayPresentation {
    // Implementations of the composite base supply presentable member types; other composites use
    // their raw types.
    var types = (if (type is JSCompositeTypeBaseImpl) type.getPresentableTypes(JSType.TypeTextFormat.PRESENTABLE) else type.types)
    if (type is JSContextualUnionType) {
      // A contextual union is collapsed first. If one type remains, it is shown alone, one depth
      // deeper.
      types = JSCompositeTypeFactory.collapseTypesForUnion(types, type.isJavaScript).collect(Collectors.toList()!!)
      if (types.size == 1) {
        return hint(types[0], level, depth + 1, length)
      }
    }

    // Members are deduplicated by displayed text, with widenable literals compared by their
    // widened text, so literals that widen to the same type count once.
    val uniqueTypes = types.distinctBy {
      if (it is JSLiteralType && it.allowWidening() && !JSWidenType.isConstContext(it.sourceElement))
        it.widen(true).getTypeText(JSType.TypeTextFormat.PRESENTABLE)
      else it.getTypeText(JSType.TypeTextFormat.PRESENTABLE)
    }
    if (uniqueTypes.size == 1) return hint(uniqueTypes[0], level, depth + 1, length)

    // Contextual unions always use " | ". The separator adds to the length once, however many
    // members follow.
    val separator = if (type.isUnionType || type is JSContextualUnionType) " | " else " & "
    length.set(length.get() + separator.length)
    // When folded, the union still shows its first member followed by the separator and "...". For
    // example, three members show as "A | ...".
    val startWithPlaceholder = level > myFoldingLevel || uniqueTypes.size > MAX_TYPES_IN_COMPOSITE
    return myFactory.collapsible(emptyPresentation(), myFactory.seq(
      hint(uniqueTypes[0], level, depth + 1, length),
      myFactory.smallText(separator + PLACEHOLDER_MARK)),
                                 precomputeIf(!startWithPlaceholder) {
      join(uniqueTypes.map {
        hint(it, level, depth + 1, length)
      }, separator)
    }, emptyPresentation(), startWithPlaceholder)
  }

  /**
   * A zero-width presentation stands in for absent prefixes and suffixes of collapsible groups.
   */
  private fun emptyPresentation(): SpacePresentation {
    return SpacePresentation(0, 0)
  }

  private fun getTypeText(type: JSType?, length: Ref<Int>): InlayPresentation {
    // A null type is displayed as the any type.
    val typeFinal = type ?: JSAnyType.get(null, true)
    val typeText = typeFinal.getTypeText(JSType.TypeTextFormat.PRESENTABLE)
    length.set(length.get() + typeText.length)
    return myFactory.smallText(typeText)
  }

  /**
   * Puts text between consecutive items and not after the last. An empty input gives an empty
   * sequence.
   */
  internal fun join(presentations: Iterable<InlayPresentation>, text: String): InlayPresentation {
    val seq = ArrayList<InlayPresentation>()
    var first = true
    for (curr in presentations) {
      if (!first) {
        seq.add(myFactory.smallText(text))
      }
      seq.add(curr)
      first = false
    }
    return myFactory.seq(*seq.toTypedArray())
  }

  private fun recordTypeHint(recordType: JSRecordTypeImpl,
                             level: Int,
                             depth: Int,
                             length: Ref<Int>): InlayPresentation {
    // Records check depth again and return "{...}" so the braces stay visible at the depth limit.
    if (depth > MAX_DEPTH) {
      return myFactory.smallText("{${PLACEHOLDER_MARK}}")
    }

    val typeMembers = recordType.typeMembers
    // Adds 2 for the opening and closing braces.
    length.set(length.get() + 2)

    // Records with more than MAX_PROPERTIES (2) members start folded.
    val startWithPlaceholder = level > myFoldingLevel || typeMembers.size > MAX_PROPERTIES
    return myFactory.collapsible(myFactory.smallText("{"), myFactory.smallText(PLACEHOLDER_MARK), precomputeIf(!startWithPlaceholder) {
      val presentations: MutableList<InlayPresentation> = ArrayList()
      // The string keys order members: index signatures ("$") before properties with ordinary
      // identifier names, then call signatures ("~"), then other kinds ("~~").
      for ((index, typeMember) in typeMembers.sortedBy { member ->
        when (member) {
          is JSRecordType.IndexSignature -> "$"
          is JSRecordType.CallSignature -> "~"
          is JSRecordType.PropertySignature -> member.memberName
          else -> "~~"
        }
      }.withIndex())  {
        if (index != 0) presentations.add(myFactory.smallText(", "))
        if (typeMember is JSRecordType.CallSignature) {
          // Each parameter is shown with "..." when it is a rest parameter and "?" when it is
          // optional, followed by its inferred type.
          val element =
            join(typeMember.parameterTypeDecorators.map { p -> myFactory.seq(
              myFactory.smallText("${if (p.isRest) "..." else ""}${p.name}${if (p.isOptional) "?" else ""}: ")
              ,hint(p.inferredType, level, depth + 1, length)
            )}, ", ")
          presentations.add(myFactory.seq(
            myFactory.smallText(if (typeMember.hasNew()) "new (" else "("),
            element,
            myFactory.smallText(")")
          ))
        }
        else if (typeMember is JSRecordType.IndexSignature) {
          // The index parameter is always shown under the name "p", whatever it is declared as.
          presentations.add(myFactory.seq(
            myFactory.smallText("[p: "),
            hint(typeMember.memberParameterType, level, depth + 1, length),
            myFactory.smallText("]: "),
            hint(typeMember.memberType, level, depth + 1, length)
          ))
        }
        else if (typeMember is JSRecordType.PropertySignature) {
          // Const properties are shown as readonly, and optional ones get "?:".
          presentations.add(myFactory.seq(
            myFactory.smallText("${if (typeMember.isConst) "readonly " else ""}${typeMember.memberName}${if (typeMember.isOptional) "?: " else ": "}"),
            hint(typeMember.jsType, level, depth + 1, length)
          ))
        }
      }
      myFactory.seq(*presentations.toTypedArray())
    }, myFactory.smallText("}"), startWithPlaceholder)
  }

  private fun classTypeHint(classType: JSType, level: Int, depth: Int, length: Ref<Int>): InlayPresentation {
    // Generic arrays such as Array<T> are rerouted to the array form at the same depth.
    if (classType is JSGenericTypeImpl && JSArrayTypeImpl.isGenericArray(classType)) {
      return hint(JSArrayTypeImpl.GenericArrayBuilder.asArrayIfGenericType(classType), level, depth, length)
    }
    val type = (if (classType is JSGenericTypeImpl) classType.type else classType)
    if (type !is JSResolvableType) {
      return getTypeText(classType, length)
    }

    // Only the first resolved declaration supplies the name. Without a named qualified
    // declaration, the plain type text is used.
    val clazz = ContainerUtil.getFirstItem(type.resolveType()!!.declarations)
    if (clazz !is JSQualifiedNamedElement || clazz.name == null) {
      return getTypeText(classType, length)
    }

    val classNameText = clazz.name!!
    length.set(length.get() + classNameText.length)
    // The name is clickable, and its target declaration is resolved again only when navigation
    // asks for it.
    val className = myFactory.psiSingleReference(myFactory.smallText(classNameText), {
      ContainerUtil.getFirstItem(type.resolveType()!!.declarations)
    })

    if (classType !is JSGenericTypeImpl) return className

    // Adds 2 for the angle brackets around the arguments.
    length.set(length.get() + 2)
    val presentations = mutableListOf(className)
    val startWithPlaceholder = level > myFoldingLevel
    presentations.add(myFactory.collapsible(myFactory.smallText("<"), myFactory.smallText(PLACEHOLDER_MARK), precomputeIf(!startWithPlaceholder) {
      parametersHint(classType, level, depth, length)
    }, myFactory.smallText(">"), startWithPlaceholder))
    return SequencePresentation(presentations)
  }

  private fun parametersHint(classType: JSGenericTypeImpl, level: Int, depth: Int, length: Ref<Int>): InlayPresentation {
    // Adds 2 per argument, so n arguments add 2n. Arguments go one level deeper, so with folding
    // level 0, Map<string, Set<number>> shows as "Map<string, Set<...>>" and counts 3+2+4+6+3+2 =
    // 20.
    length.set(length.get() + classType.arguments.size * ", ".length)
    val arguments: List<JSType?> = classType.arguments
    return join(
      arguments.map { hint(it!!, level + 1, depth + 1, length) },
      ", "
    )
  }

  // Computes the value right away when the condition holds, otherwise defers to the computable
  private fun <T> precomputeIf(condition: Boolean, computable: () -> T): () -> T =
    if (condition) computable().let { { it } } else computable

  /**
   * Limits for recursion depth, total eager text length before the whole hint collapses, and the
   * member counts above which unions, tuples and records start folded.
   */
  companion object {
    private const val PLACEHOLDER_MARK = "..."
    private const val MAX_DEPTH = 10
    private const val MAX_LENGTH = 30
    private const val MAX_TYPES_IN_COMPOSITE = 2
    private const val MAX_PROPERTIES = 2
  }

}
