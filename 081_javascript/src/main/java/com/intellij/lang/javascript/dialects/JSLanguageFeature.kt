/*
 * Lists JavaScript syntax features as enum constants, each paired with a message key in
 * JavaScriptParserBundle. The key stays private, so readable text comes only from getName, which
 * resolves the key through the bundle, and toString returns that same text.
 */
package com.intellij.lang.javascript.dialects

import com.intellij.lang.javascript.JavaScriptParserBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

/**
 * The PropertyKey annotation ties each key to messages.JavaScriptParserBundle, so a key that is
 * not in that bundle can be flagged where the constant is declared.
 */
enum class JSLanguageFeature(@PropertyKey(resourceBundle = "messages.JavaScriptParserBundle") private val key: String
) {
  /**
   * The constant names do not always match their keys, for example YIELD_GENERATORS uses the
   * generators key and PARAMETER_INITIALIZERS uses the default parameter values key. Renaming a
   * constant therefore leaves its label unchanged, and editing a key changes only the label.
   */
  E4X("js.language.feature.xml.tags"),
  FOR_EACH("js.language.feature.for.each.statements"),
  FOR_OF("js.language.feature.for.of.loops"),
  LET_DEFINITIONS("js.language.feature.let.definitions"),
  CONST_DEFINITIONS("js.language.feature.const.definitions"),
  YIELD_GENERATORS("js.language.feature.generators"),
  DESTRUCTURING_ASSIGNMENT("js.language.feature.destructuring.assignments"),
  DESTRUCTURING_PARAMETERS("js.language.feature.destructuring.parameters"),
  ACCESSORS("js.language.feature.getters.and.setters"),
  ARROW_FUNCTIONS("js.language.feature.arrow.functions"),
  REST_PARAMETERS("js.language.feature.rest.parameters"),
  GENERICS("js.language.feature.generics"),
  IMPORT_DECLARATIONS("js.language.feature.es6.import.declarations"),
  EXPORT_DECLARATIONS("js.language.feature.es6.export.declarations"),
  CLASSES("js.language.feature.classes"),
  INTERFACES("js.language.feature.interfaces"),
  ANNOTATIONS("js.language.feature.annotations"),
  TYPES("js.language.feature.types"),
  ASYNC_AWAIT("js.language.feature.async.await"),
  BINARY_AND_OCTAL_LITERALS("js.language.feature.binary.0b.and.new.octal.0o.literals"),
  SHORTHAND_PROPERTY_NAMES("js.language.feature.shorthand.property.names"),
  COMPUTED_PROPERTY_NAMES("js.language.feature.computed.property.names"),
  METHOD_DEFINITION_SHORTHANDS("js.language.feature.method.definition.shorthands"),
  STRING_TEMPLATES("js.language.feature.string.templates"),
  OPTIONAL_CATCH_BINDING("js.language.feature.optional.catch.bindings"),
  BIND_EXPRESSIONS("js.language.feature.bind.expressions"),
  UNICODE_ESCAPES_WITH_BRACES("js.language.feature.unicode.escapes.with.braces"),
  TRAILING_FUNCTION_COMMA("js.language.feature.trailing.commas.in.function.parameter.lists.and.calls"),
  BIG_INT("js.language.feature.arbitrary.precision.integers"),
  OPTIONAL_CHAINING_OPERATOR("js.language.feature.optional.chaining.operator"),
  VISIBILITY_MODIFIERS("js.language.feature.class.member.visibility.modifiers"),
  PRIVATE_SHARP_SYNTAX("js.language.feature.ecmascript.syntax.for.private.members"),
  THROW_EXPRESSIONS("js.language.feature.throw.expressions"),
  DECORATOR_DECLARATIONS("js.language.feature.decorator.declarations"),
  EXPONENTIAL_OPERATORS("js.language.feature.exponential.operators"),
  PIPE_EXPRESSIONS("js.language.feature.pipe.expressions"),
  PARAMETER_INITIALIZERS("js.language.feature.default.parameter.values"),
  REFERENCE_NAMESPACE("js.language.feature.reference.namespace"),
  NULLISH_COALESCING("js.language.feature.nullish.coalescing"),
  ENUMS("js.language.feature.enums"),
  ARRAY_COMPREHENSIONS("js.language.feature.array.comprehensions"),
  LET_SCOPE("js.language.feature.let.scope"),
  EXPRESSION_CLOSURES("js.language.feature.expression.closures"),
  /**
   * This semicolon ends the entry list and is required because member functions follow it.
   */
  GENERATOR_EXPRESSIONS("js.language.feature.generator.expressions");

  /**
   * The label is not cached. Each call passes the key to JavaScriptParserBundle.message, so the
   * text always comes from the bundle at call time.
   */
  @Nls(capitalization = Nls.Capitalization.Sentence)
  fun getName(): String = JavaScriptParserBundle.message(key)

  /**
   * String conversion yields the bundle label rather than the constant name, while name() still
   * returns the constant name such as FOR_OF.
   */
  override fun toString(): String {
    return getName()
  }
}
