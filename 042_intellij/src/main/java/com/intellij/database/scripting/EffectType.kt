package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.util.BasicPaths

/**
 * What an operation brings about, on a subject; invoking a type on a subject makes the effect.
 */
open class EffectType<T : Any>(val debugName: String) {
  operator fun invoke(subject: T): Effect = Effect(this, subject)

  override fun toString() = debugName

  /** The element no longer exists. */
  object Unexistent : EffectType<BasicElement>("unexistent")

  /** The element exists in its final (target) form. */
  object Modified : EffectType<BasicElement>("modified")

  /** The materialized view is refreshed. */
  object Refreshed : EffectType<BasicElement>("refreshed")

  /** The name is free again. */
  object RenamedFrom : EffectType<RenamedName>("renamed from")

  /** The name is taken. */
  object RenamedTo : EffectType<RenamedName>("renamed to")
}

class Effect(val type: EffectType<*>, val subject: Any) {
  override fun toString() = "$type $subject"
}

/** A name among the siblings under one parent (parents are compared by path, across models). */
data class RenamedName(val parentPath: String, val kind: String, val name: String?)

/** What an operation needs done before it. */
fun interface Requirement {
  fun isMatchedBy(effect: Effect): Boolean
}

/** Needs the effect of the type on exactly this subject. */
fun <T : Any> matches(type: EffectType<T>, subject: T): Requirement =
  Requirement { it.type == type && it.subject == subject }

/** Needs the effect of the type on every descendant of the element. */
fun children(type: EffectType<BasicElement>, element: BasicElement): Requirement =
  Requirement { it.type == type && (it.subject as? BasicElement)?.let { e -> isAncestor(element, e) } == true }

/** Needs the effect of the type on every ancestor of the element. */
fun parents(type: EffectType<BasicElement>, element: BasicElement): Requirement =
  Requirement { it.type == type && (it.subject as? BasicElement)?.let { e -> isAncestor(e, element) } == true }

private fun isAncestor(ancestor: BasicElement, element: BasicElement): Boolean {
  var e = element.parent
  while (e != null) {
    if (e == ancestor) return true
    e = e.parent
  }
  return false
}

/**
 * The scenario helpers under one name, for callers that use them as static functions.
 */
object ScenarioOperations {
  fun <T : Any> invoke(type: EffectType<T>, subject: T): Effect = type(subject)

  fun requires(operation: Operation, requirement: Requirement) = operation.requires(requirement)

  fun provides(operation: Operation, vararg effects: Effect) = operation.provides(*effects)

  fun <T : Any> matches(type: EffectType<T>, subject: T): Requirement = com.intellij.database.scripting.matches(type, subject)

  fun children(type: EffectType<BasicElement>, element: BasicElement): Requirement = com.intellij.database.scripting.children(type, element)

  fun parents(type: EffectType<BasicElement>, element: BasicElement): Requirement = com.intellij.database.scripting.parents(type, element)

  /**
   * The name the element has (to null) or gets (to given), or the given name instead, among its
   * siblings.
   */
  fun renamed(element: BasicElement, to: BasicElement?, name: String?): RenamedName {
    val parentPath = element.parent?.let { BasicPaths.of(it).displayName } ?: ""
    return RenamedName(parentPath, element.kind.code(), name ?: (to ?: element).name)
  }
}
