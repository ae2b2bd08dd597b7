/*
 * Decides whether the tokens at the current position of a State begin an arrow function. The
 * accepted shape is an optional `async`, then either a single name followed by `=>`, or an
 * optional type-parameter list, a parenthesised parameter list and an optional return type before
 * `=>`. Each rule is a static method that passes recursion_guard_ with its nesting level, tries
 * its parts in a fixed order inside an enter_section_/exit_section_ pair, and returns whether they
 * matched. Control runs from parse_root_ through expression and arrow_function into the parameter
 * rules. Return types and initializers lead into mutually recursive TypeScript type rules. The
 * only state shared between methods is the State object, which every rule receives and passes
 * down.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.javascript.parsing.JSArrowFunctionRecognizerUtil.State;
import com.intellij.psi.tree.IElementType;

import static com.intellij.lang.javascript.JSKeywordSets.IDENTIFIER_NAMES;
import static com.intellij.lang.javascript.JSTokenTypes.*;
import static com.intellij.lang.javascript.parsing.JSArrowFunctionRecognizerUtil.LEFT_PARENS;
import static com.intellij.lang.javascript.parsing.JSArrowFunctionRecognizerUtil.anyToken;
import static com.intellij.lang.javascript.parsing.JSArrowFunctionRecognizerUtil.consumeParameterName;
import static com.intellij.lang.javascript.parsing.JSArrowFunctionRecognizerUtil.hasReturnType;
import static com.intellij.lang.javascript.parsing.JSArrowFunctionRecognizerUtil.hasTypeArguments;
import static com.intellij.lang.javascript.parsing.JSArrowFunctionRecognizerUtil.hasTypeParameters;
import static com.intellij.lang.javascript.parsing.JSArrowFunctionRecognizerUtil.skipParentheses;

/**
 * Has no fields. Every rule is a static method except the protected parse_root_ overload. Every
 * method other than expression and the two parse_root_ overloads first asks recursion_guard_ about
 * its level and reports no match if refused. Rules of the form `a | b` return on the first
 * alternative that matches. Rules of the form `x?` call their part but always return true.
 */
public class JSArrowFunctionRecognizerParser {
  // expression
  protected boolean parse_root_(final IElementType root_, State builder_) {
    // Starts the depth count at zero. The static overload never reads root_, so whatever element
    // type is passed, matching always begins at expression.
    return parse_root_(root_, builder_, 0);
  }

  @SuppressWarnings("SameParameterValue")
  public static boolean parse_root_(final IElementType root_, State builder_, int level_) {
    // The level grows by one here and again on every nested call. That growing level is the value
    // recursion_guard_ inspects in each rule.
    return expression(builder_, level_ + 1);
  }

  // primary_type (('[' type? ']'))*
  static boolean array_type(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "array_type")) {
      return false;
    }
    // Only after the primary type has matched are the bracket suffixes tried. So `T[]`, `T[][]`
    // and an indexed form such as `T[K]` match, and a leading `[` with nothing before it fails
    // here at once.
    Marker left_marker = GrammarKitRecognizer.enter_section_(builder_);
    boolean result_ = primary_type(builder_, level_ + 1);
    result_ = result_ && array_type_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker, null, result_);
    return result_;
  }

  // (('[' type? ']'))*
  private static boolean array_type_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "array_type_1")) {
      return false;
    }
    // Zero suffixes are allowed, so after the guard this rule always returns true. pos_ is taken
    // before each attempt and handed to empty_element_parsed_guard_, which must also agree before
    // another iteration runs.
    int pos_;
    do {
      pos_ = GrammarKitRecognizer.current_position_(builder_);
    }
    while (array_type_1_0(builder_, level_ + 1) && GrammarKitRecognizer.empty_element_parsed_guard_(builder_, "array_type_1", pos_));
    return true;
  }

  // '[' type? ']'
  private static boolean array_type_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "array_type_1_0")) {
      return false;
    }
    Marker left_marker = GrammarKitRecognizer.enter_section_(builder_);
    // The `[` and the `]` are both required, but the type between them is optional. For `T[]` the
    // empty pair matches, and for `T[K]` the inner type is K.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, LBRACKET);
    result_ = result_ && array_type_1_0_1(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, RBRACKET);
    GrammarKitRecognizer.exit_section_(builder_, left_marker, null, result_);
    return result_;
  }

  // type?
  private static boolean array_type_1_0_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "array_type_1_0_1")) {
      return false;
    }
    // The result of type is discarded, so an empty bracket pair still counts as a match.
    type(builder_, level_ + 1);
    return true;
  }

  // 'async' <<isAcceptableTokenAfterAsync>> arrow_function_head | arrow_function_head
  public static boolean arrow_function(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "arrow_function")) {
      return false;
    }
    // This is the only section here opened with an element type, ARROW_FUNCTION, and a label. The
    // async form is tried first so that a leading `async` stays inside the match. If any step of
    // that form fails, the plain head is tried from the same starting token.
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 0, JSArrowFunctionRecognizerUtil.ElementType.ARROW_FUNCTION, "<arrow function>");
    boolean result_ = arrow_function_0(builder_, level_ + 1);
    if (!result_) result_ = arrow_function_head(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // 'async' <<isAcceptableTokenAfterAsync>> arrow_function_head
  private static boolean arrow_function_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "arrow_function_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The keyword alone is not enough. isAcceptableTokenAfterAsync must also accept what follows
    // it before the head is tried, and a refusal makes this whole branch fail.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, ASYNC_KEYWORD);
    result_ = result_ && JSArrowFunctionRecognizerUtil.isAcceptableTokenAfterAsync(builder_, level_ + 1);
    result_ = result_ && arrow_function_head(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // arrow_function_head_0 | arrow_function_head_1
  static boolean arrow_function_head(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "arrow_function_head")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The bare form `x => x` is tried before the parenthesised form. The parenthesised form covers
    // inputs such as `(a, b) => a` and `<T>(a: T) => a`.
    boolean result_ = arrow_function_head_0(builder_, level_ + 1);
    if (!result_) result_ = arrow_function_head_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // <<consumeIdentifier>> '=>'
  private static boolean arrow_function_head_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "arrow_function_head_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // consumeIdentifier decides what counts as the lone parameter name. The arrow must be the very
    // next token, so `x + 1` or `x;` do not match here.
    boolean result_ = JSArrowFunctionRecognizerUtil.consumeIdentifier(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, ARROWS);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // type_parameters? '(' &first_parameter_start parameter_list_after_lpar
  private static boolean arrow_function_head_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "arrow_function_head_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The order is fixed: optional type parameters, then `(`, then a check on the first token
    // inside, and only then the full parameter scan. An input such as `(function f() {})` or
    // `(class A {})` therefore fails at the check and never reaches parameter_list_after_lpar.
    boolean result_ = arrow_function_head_1_0(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, LPAR);
    result_ = result_ && arrow_function_head_1_2(builder_, level_ + 1);
    result_ = result_ && parameter_list_after_lpar(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // type_parameters?
  private static boolean arrow_function_head_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "arrow_function_head_1_0")) {
      return false;
    }
    // When hasTypeParameters refuses or no `<` is present, type_parameters fails. This wrapper
    // still succeeds, and the head continues directly at `(`.
    type_parameters(builder_, level_ + 1);
    return true;
  }

  // &first_parameter_start
  private static boolean arrow_function_head_1_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "arrow_function_head_1_2")) {
      return false;
    }
    // Frame kind 8 marks the `&` lookahead named in the rule comment. The result is that of
    // first_parameter_start applied to the token right after `(`.
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 8);
    boolean result_ = first_parameter_start(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // union_type conditional_type_1
  static boolean conditional_type(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "conditional_type")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // Every conditional type begins as a union type, and the `extends … ? … : …` tail is optional.
    // So `A | B` alone matches, while `T extends U ? X : Y` parses its check type as a union and
    // its two branches as full types.
    boolean result_ = union_type(builder_, level_ + 1);
    result_ = result_ && conditional_type_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // conditional_type_1_0?
  private static boolean conditional_type_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "conditional_type_1")) {
      return false;
    }
    // The tail's result is ignored, so a union with no `extends` after it still succeeds.
    conditional_type_1_0(builder_, level_ + 1);
    return true;
  }

  // extends_keyword union_type '?' type ':' type
  private static boolean conditional_type_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "conditional_type_1_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // All six parts are required once this tail starts. For example, `infer U extends string ? A :
    // B` reaches this rule because type_operator_1_2_0 refuses an infer constraint that is
    // followed by `?`.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, EXTENDS_KEYWORD);
    result_ = result_ && union_type(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, QUEST);
    result_ = result_ && type(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, COLON);
    result_ = result_ && type(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // arrow_function
  static boolean expression(State builder_, int level_) {
    // This rule adds no guard or section of its own. The first check of the level happens inside
    // arrow_function.
    return arrow_function(builder_, level_ + 1);
  }

  // <<hasTypeArguments>> type_arguments &(LPAR | BACKQUOTE | DOT | ELVIS | COMMA | RPAR)
  static boolean expression_type_arguments(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "expression_type_arguments")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // hasTypeArguments gates the attempt. Then a `<…>` list must be followed by one of six tokens,
    // checked by lookahead. In `= f<T>(x)` the `(` after `>` lets it pass. In `= a < b` there is
    // no closing `>`, so this branch fails and the `<` is left to the remaining initializer
    // alternative.
    boolean result_ = hasTypeArguments(builder_, level_ + 1);
    result_ = result_ && type_arguments(builder_, level_ + 1);
    result_ = result_ && expression_type_arguments_2(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // &(LPAR | BACKQUOTE | DOT | ELVIS | COMMA | RPAR)
  private static boolean expression_type_arguments_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "expression_type_arguments_2")) {
      return false;
    }
    // Frame kind 8 again marks a lookahead. The follow token is tested only through this section,
    // as the `&(…)` in the rule comment states.
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 8);
    boolean result_ = expression_type_arguments_2_0(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // LPAR | BACKQUOTE | DOT | ELVIS | COMMA | RPAR
  private static boolean expression_type_arguments_2_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "expression_type_arguments_2_0")) {
      return false;
    }
    // An ordered test of single tokens. The first of LPAR, BACKQUOTE, DOT, ELVIS, COMMA and RPAR
    // that matches ends the test; if none matches, the result is false.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, LPAR);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, BACKQUOTE);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, DOT);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, ELVIS);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, COMMA);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, RPAR);
    return result_;
  }

  // RPAR | DOT_DOT_DOT | LBRACE | LBRACKET | first_parameter_start_4 | first_parameter_start_5
  // | first_parameter_start_6 | first_parameter_start_7
  static boolean first_parameter_start(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // These are the ordered openings of a parameter list. `)` means an empty list, `...` a rest
    // parameter, and `{` or `[` a destructuring pattern. Next come three keyword cases that reject
    // the start of a class or function expression, and last comes any other parameter name. For
    // `(a, b) => 0`, the token `a` is accepted only by first_parameter_start_7.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, RPAR);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, DOT_DOT_DOT);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, LBRACE);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, LBRACKET);
    if (!result_) result_ = first_parameter_start_4(builder_, level_ + 1);
    if (!result_) result_ = first_parameter_start_5(builder_, level_ + 1);
    if (!result_) result_ = first_parameter_start_6(builder_, level_ + 1);
    if (!result_) result_ = first_parameter_start_7(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // CLASS_KEYWORD !(<<consumeIdentifier>> | LBRACE)
  private static boolean first_parameter_start_4(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start_4")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // `class` counts only when the next token is neither an identifier, according to
    // consumeIdentifier, nor `{`. `class A` and `class {` begin class expressions, so parentheses
    // around them are not a parameter list.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, CLASS_KEYWORD);
    result_ = result_ && first_parameter_start_4_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // !(<<consumeIdentifier>> | LBRACE)
  private static boolean first_parameter_start_4_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start_4_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 16);
    // Frame kind 16 wraps a negated match. The result is true exactly when both consumeIdentifier
    // and `{` fail at this position.
    boolean result_ = !first_parameter_start_4_1_0(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // <<consumeIdentifier>> | LBRACE
  private static boolean first_parameter_start_4_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start_4_1_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    boolean result_ = JSArrowFunctionRecognizerUtil.consumeIdentifier(builder_, level_ + 1);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, LBRACE);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // 'async'? FUNCTION_KEYWORD !(<<consumeIdentifier>> | LPAR | MULT)
  private static boolean first_parameter_start_5(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start_5")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // An optional `async` and then `function` are accepted only when neither a name, `(`, nor `*`
    // follows. `function f`, `function (` and `function*` begin function expressions.
    boolean result_ = first_parameter_start_5_0(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, FUNCTION_KEYWORD);
    result_ = result_ && first_parameter_start_5_2(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // 'async'?
  private static boolean first_parameter_start_5_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start_5_0")) {
      return false;
    }
    // Consumes `async` when it is present and succeeds either way. Both `function` and `async
    // function` therefore reach the same follow check.
    GrammarKitRecognizer.consumeToken(builder_, ASYNC_KEYWORD);
    return true;
  }

  // !(<<consumeIdentifier>> | LPAR | MULT)
  private static boolean first_parameter_start_5_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start_5_2")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 16);
    // Negated through frame kind 16. The result is true only if consumeIdentifier, `(` and `*` all
    // fail at this point.
    boolean result_ = !first_parameter_start_5_2_0(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // <<consumeIdentifier>> | LPAR | MULT
  private static boolean first_parameter_start_5_2_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start_5_2_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    boolean result_ = JSArrowFunctionRecognizerUtil.consumeIdentifier(builder_, level_ + 1);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, LPAR);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, MULT);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // ASYNC_KEYWORD !(LPAR | FUNCTION_KEYWORD)
  private static boolean first_parameter_start_6(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start_6")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // A lone `async` counts when it is followed by anything except `(` or `function`. So `(async,
    // b) => 0` passes here, while `(async () => 1)` fails every branch of first_parameter_start.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, ASYNC_KEYWORD);
    result_ = result_ && first_parameter_start_6_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // !(LPAR | FUNCTION_KEYWORD)
  private static boolean first_parameter_start_6_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start_6_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 16);
    // True exactly when the token after `async` is neither `(` nor `function`.
    boolean result_ = !first_parameter_start_6_1_0(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // LPAR | FUNCTION_KEYWORD
  private static boolean first_parameter_start_6_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start_6_1_0")) {
      return false;
    }
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, LPAR);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, FUNCTION_KEYWORD);
    return result_;
  }

  // !(CLASS_KEYWORD | FUNCTION_KEYWORD | ASYNC_KEYWORD) <<consumeParameterName>>
  private static boolean first_parameter_start_7(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start_7")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // Any other first token must satisfy consumeParameterName. `class`, `function` and `async` are
    // excluded first, so those keywords are accepted only through their own branches with the
    // follow checks above.
    boolean result_ = first_parameter_start_7_0(builder_, level_ + 1);
    result_ = result_ && consumeParameterName(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // !(CLASS_KEYWORD | FUNCTION_KEYWORD | ASYNC_KEYWORD)
  private static boolean first_parameter_start_7_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start_7_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 16);
    // Negated test through frame kind 16. It succeeds when none of the three keywords is next.
    boolean result_ = !first_parameter_start_7_0_0(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // CLASS_KEYWORD | FUNCTION_KEYWORD | ASYNC_KEYWORD
  private static boolean first_parameter_start_7_0_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "first_parameter_start_7_0_0")) {
      return false;
    }
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, CLASS_KEYWORD);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, FUNCTION_KEYWORD);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, ASYNC_KEYWORD);
    return result_;
  }

  // type_parameters? &LPAR <<skipParentheses>> '=>' (type_predicate | type)
  static boolean function_type(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "function_type")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // Matches function types such as `(a: string) => void` or `<T>(x: T) => T`. After optional
    // type parameters, `(` is checked by lookahead and the bracketed parameters are left to
    // skipParentheses rather than any rule here. Then `=>` and a return type or type predicate
    // must follow. `(string)` has no `=>`, so it fails here and later matches as a parenthesised
    // primary type.
    boolean result_ = function_type_0(builder_, level_ + 1);
    result_ = result_ && function_type_1(builder_, level_ + 1);
    result_ = result_ && skipParentheses(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, ARROWS);
    result_ = result_ && function_type_4(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // type_parameters?
  private static boolean function_type_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "function_type_0")) {
      return false;
    }
    // Optional part: a failed type-parameter attempt still lets function_type continue at the `(`
    // check.
    type_parameters(builder_, level_ + 1);
    return true;
  }

  // &LPAR
  private static boolean function_type_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "function_type_1")) {
      return false;
    }
    // The `&LPAR` lookahead of the rule comment runs in this frame-kind-8 section, before
    // skipParentheses is called.
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 8);
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, LPAR);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // type_predicate | type
  private static boolean function_type_4(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "function_type_4")) {
      return false;
    }
    // A type predicate is tried before a plain type. In `(x) => x is string` the predicate
    // matches. In `() => Foo` both predicate forms fail because no `is` follows and no `asserts`
    // leads, so type is tried next.
    boolean result_ = type_predicate(builder_, level_ + 1);
    if (!result_) result_ = type(builder_, level_ + 1);
    return result_;
  }

  // IMPORT_KEYWORD &LPAR <<skipParentheses>> (DOT qualified_name)? type_arguments?
  static boolean import_type(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "import_type")) {
      return false;
    }
    // When the next token is not `import`, the rule returns false before opening any section.
    // Input such as `import("m").Foo<T>` matches as the keyword, a lookahead `(`, the argument
    // group passed to skipParentheses, an optional dotted name and optional type arguments.
    if (!GrammarKitRecognizer.nextTokenIs(builder_, IMPORT_KEYWORD)) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, IMPORT_KEYWORD);
    result_ = result_ && import_type_1(builder_, level_ + 1);
    result_ = result_ && skipParentheses(builder_, level_ + 1);
    result_ = result_ && import_type_3(builder_, level_ + 1);
    result_ = result_ && import_type_4(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // &LPAR
  private static boolean import_type_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "import_type_1")) {
      return false;
    }
    // Lookahead for `(` through frame kind 8. Without it, skipParentheses is never reached and the
    // import type fails.
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 8);
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, LPAR);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // import_type_3_0?
  private static boolean import_type_3(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "import_type_3")) {
      return false;
    }
    // The dot and the name form one optional unit, and this wrapper succeeds even when that unit
    // does not match.
    import_type_3_0(builder_, level_ + 1);
    return true;
  }

  // DOT qualified_name
  private static boolean import_type_3_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "import_type_3_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, DOT);
    // Both parts are needed. A `.` with no identifier name after it does not match this unit.
    result_ = result_ && qualified_name(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // type_arguments?
  private static boolean import_type_4(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "import_type_4")) {
      return false;
    }
    // Trailing type arguments are optional, so `import("m")` alone is a complete import type.
    type_arguments(builder_, level_ + 1);
    return true;
  }

  // parameter_with_decision | last_parameter_1
  static boolean last_parameter(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "last_parameter")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The last parameter is settled in one of two ways. parameter_with_decision succeeds as soon
    // as the name parts are followed by `?` and a valid end token, by `:`, or by `@`, without
    // reading on to `)`. Otherwise last_parameter_1 requires the rest of the head. For `(a:
    // number) => a`, matching stops at the colon.
    boolean result_ = parameter_with_decision(builder_, level_ + 1);
    if (!result_) result_ = last_parameter_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // parameter last_parameter_1_1
  private static boolean last_parameter_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "last_parameter_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // parameter can match no tokens, since both of its parts are optional. This lets the branch
    // handle a trailing comma: in `(a,) => a` the loop takes `a,`, and here an empty parameter is
    // followed by `) =>`.
    boolean result_ = parameter(builder_, level_ + 1);
    result_ = result_ && last_parameter_1_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // <<parseTokens COMMA EQ>> | last_parameter_1_1_1
  private static boolean last_parameter_1_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "last_parameter_1_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // Besides the closing path, the pair COMMA then EQ is handed to parseTokens with 0 as its
    // second argument. The `!EQ` check in parameter_list_after_lpar_1_0_0_2 stops the comma loop
    // before a comma followed by `=`, so that pair can only be matched here.
    boolean result_ = GrammarKitRecognizer.parseTokens(builder_, 0, COMMA, EQ);
    if (!result_) result_ = last_parameter_1_1_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // RPAR last_parameter_1_1_1_1 ARROWS
  private static boolean last_parameter_1_1_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "last_parameter_1_1_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // `)` must be followed by `=>`, with an optional return type between them. So `(a) + 1` fails,
    // while `(a) => a` and `(a): number => a` pass.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, RPAR);
    result_ = result_ && last_parameter_1_1_1_1(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, ARROWS);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // return_type?
  private static boolean last_parameter_1_1_1_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "last_parameter_1_1_1_1")) {
      return false;
    }
    // The return type is optional, so a failed or absent annotation does not stop the `=>` check.
    return_type(builder_, level_ + 1);
    return true;
  }

  // ':' | '=' | ',' | ')'
  static boolean optional_parameter_end(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "optional_parameter_end")) {
      return false;
    }
    // These are the tokens allowed after the `?` of an optional parameter, as in `(a?: T)`, `(a? =
    // 1)`, `(a?, b)` and `(a?)`. In a conditional such as `(a ? b : c)`, the `b` after `?` is none
    // of them, so the `?` branch fails.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, COLON);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, EQ);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, COMMA);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, RPAR);
    return result_;
  }

  // parameter_name_part* parameter_initializer?
  static boolean parameter(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // Both parts are optional, so this rule matches even zero tokens. Name pieces such as `...`
    // and `rest` are collected by the loop, and an `= value` by the initializer.
    boolean result_ = parameter_0(builder_, level_ + 1);
    result_ = result_ && parameter_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // parameter_name_part*
  private static boolean parameter_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_0")) {
      return false;
    }
    // Repeats parameter_name_part until it fails. The position recorded before each attempt is
    // passed to empty_element_parsed_guard_ as a second condition for continuing.
    int pos_;
    do {
      pos_ = GrammarKitRecognizer.current_position_(builder_);
    }
    while (parameter_name_part(builder_, level_ + 1) && GrammarKitRecognizer.empty_element_parsed_guard_(builder_, "parameter_0", pos_));
    return true;
  }

  // parameter_initializer?
  private static boolean parameter_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_1")) {
      return false;
    }
    // The initializer result is ignored, so a parameter without `=` still matches.
    parameter_initializer(builder_, level_ + 1);
    return true;
  }

  // '=' parameter_initializer_1_0*
  static boolean parameter_initializer(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_initializer")) {
      return false;
    }
    // Returns before opening a section when `=` is not next. After `=`, the value is consumed
    // piece by piece until a `,` or `)` stops it, so in `(a = 1, b) => a` the value ends before
    // the comma.
    if (!GrammarKitRecognizer.nextTokenIs(builder_, EQ)) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, EQ);
    result_ = result_ && parameter_initializer_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // parameter_initializer_1_0*
  private static boolean parameter_initializer_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_initializer_1")) {
      return false;
    }
    // Zero value pieces are allowed, so an `=` directly before `,` or `)` still matches.
    int pos_;
    do {
      pos_ = GrammarKitRecognizer.current_position_(builder_);
    }
    while (parameter_initializer_1_0(builder_, level_ + 1) && GrammarKitRecognizer.empty_element_parsed_guard_(builder_, "parameter_initializer_1", pos_));
    return true;
  }

  // skipParentheses | expression_type_arguments | parameter_initializer_1_0_2
  private static boolean parameter_initializer_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_initializer_1_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The pieces are tried in order: a bracketed group through skipParentheses, then explicit type
    // arguments such as `f<T>(`, then one ordinary token. Any opening token is always offered to
    // skipParentheses before the single-token branch.
    boolean result_ = skipParentheses(builder_, level_ + 1);
    if (!result_) result_ = expression_type_arguments(builder_, level_ + 1);
    if (!result_) result_ = parameter_initializer_1_0_2(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // !(COMMA | RPAR | LEFT_PARENS) <<anyToken>>
  private static boolean parameter_initializer_1_0_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_initializer_1_0_2")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // One token is taken only when it is not `,`, `)` or a member of LEFT_PARENS. Refusing `,` and
    // `)` is what ends the value, and refusing LEFT_PARENS means an opener is consumed only
    // through skipParentheses.
    boolean result_ = parameter_initializer_1_0_2_0(builder_, level_ + 1);
    result_ = result_ && anyToken(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // !(COMMA | RPAR | LEFT_PARENS)
  private static boolean parameter_initializer_1_0_2_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_initializer_1_0_2_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 16);
    // Negated through frame kind 16, so this is true exactly when the next token is none of the
    // three.
    boolean result_ = !parameter_initializer_1_0_2_0_0(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // COMMA | RPAR | LEFT_PARENS
  private static boolean parameter_initializer_1_0_2_0_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_initializer_1_0_2_0_0")) {
      return false;
    }
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, COMMA);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, RPAR);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, LEFT_PARENS);
    return result_;
  }

  // parameter_list_after_lpar_0 | parameter_list_after_lpar_1
  static boolean parameter_list_after_lpar(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_list_after_lpar")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // This rule is entered just after `(`. The empty list is tried first, and otherwise zero or
    // more `parameter,` pairs are matched before a final parameter.
    boolean result_ = parameter_list_after_lpar_0(builder_, level_ + 1);
    if (!result_) result_ = parameter_list_after_lpar_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // RPAR parameter_list_after_lpar_0_1
  private static boolean parameter_list_after_lpar_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_list_after_lpar_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // After `()`, a lone `:` is enough to succeed. Otherwise an optional return type and then `=>`
    // must follow. So `(): void => 0` succeeds at the colon without reading the type, while `()`
    // followed by anything else fails this branch.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, RPAR);
    result_ = result_ && parameter_list_after_lpar_0_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // ':' | parameter_list_after_lpar_0_1_1
  private static boolean parameter_list_after_lpar_0_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_list_after_lpar_0_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, COLON);
    if (!result_) result_ = parameter_list_after_lpar_0_1_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // parameter_list_after_lpar_0_1_1_0 '=>'
  private static boolean parameter_list_after_lpar_0_1_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_list_after_lpar_0_1_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The `=>` is required here, and the return type before it is optional.
    boolean result_ = parameter_list_after_lpar_0_1_1_0(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, ARROWS);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // return_type?
  private static boolean parameter_list_after_lpar_0_1_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_list_after_lpar_0_1_1_0")) {
      return false;
    }
    return_type(builder_, level_ + 1);
    return true;
  }

  // parameter_list_after_lpar_1_0 last_parameter
  private static boolean parameter_list_after_lpar_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_list_after_lpar_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // For `(a, b, c) => 0` the loop takes `a,` and `b,`. `c` does not fit the loop's rule, because
    // no comma follows it, so it is matched by last_parameter.
    boolean result_ = parameter_list_after_lpar_1_0(builder_, level_ + 1);
    result_ = result_ && last_parameter(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // (parameter_list_after_lpar_1_0_0)*
  private static boolean parameter_list_after_lpar_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_list_after_lpar_1_0")) {
      return false;
    }
    int pos_;
    do {
      pos_ = GrammarKitRecognizer.current_position_(builder_);
    }
    // Zero pairs are allowed, as for a list with a single parameter. Each attempt's starting
    // position goes to empty_element_parsed_guard_.
    while (parameter_list_after_lpar_1_0_0(builder_, level_ + 1) && GrammarKitRecognizer.empty_element_parsed_guard_(builder_, "parameter_list_after_lpar_1_0",
                                                                                                                     pos_));
    return true;
  }

  // parameter COMMA parameter_list_after_lpar_1_0_0_2
  private static boolean parameter_list_after_lpar_1_0_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_list_after_lpar_1_0_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // A parameter, then a comma, then a check that `=` does not come next. All three must hold for
    // the pair to count.
    boolean result_ = parameter(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, COMMA);
    result_ = result_ && parameter_list_after_lpar_1_0_0_2(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // !EQ
  private static boolean parameter_list_after_lpar_1_0_0_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_list_after_lpar_1_0_0_2")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 16);
    // Negated through frame kind 16. This is true only when the token after the comma is not `=`.
    boolean result_ = !GrammarKitRecognizer.consumeToken(builder_, EQ);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // DOT_DOT_DOT | IDENTIFIER_NAMES | <<skipParentheses>>
  static boolean parameter_name_part(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_name_part")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // One piece of a parameter's name: `...`, any IDENTIFIER_NAMES token, or a group accepted by
    // skipParentheses. Callers repeat it, so `...args` is two pieces.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, DOT_DOT_DOT);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, IDENTIFIER_NAMES);
    if (!result_) result_ = skipParentheses(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // parameter_name_part* ('?' optional_parameter_end | ':' | '@')
  static boolean parameter_with_decision(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_with_decision")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // Matches name pieces followed by a marker that settles the question without reading further:
    // `?` plus a valid end token, a `:`, or an `@`. Because the name loop may match nothing, a
    // marker directly after `(` or a comma also counts.
    boolean result_ = parameter_with_decision_0(builder_, level_ + 1);
    result_ = result_ && parameter_with_decision_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // parameter_name_part*
  private static boolean parameter_with_decision_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_with_decision_0")) {
      return false;
    }
    int pos_;
    do {
      pos_ = GrammarKitRecognizer.current_position_(builder_);
    }
    while (parameter_name_part(builder_, level_ + 1) && GrammarKitRecognizer.empty_element_parsed_guard_(builder_, "parameter_with_decision_0", pos_));
    return true;
  }

  // parameter_with_decision_1_0 | ':' | '@'
  private static boolean parameter_with_decision_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_with_decision_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The `?` form is tried first. If no allowed end token follows `?`, this rule falls back to
    // `:` and `@`, and both of those fail on a `?`.
    boolean result_ = parameter_with_decision_1_0(builder_, level_ + 1);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, COLON);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, AT);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // '?' optional_parameter_end
  private static boolean parameter_with_decision_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "parameter_with_decision_1_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // Both tokens are required, so a bare `?` that starts a conditional expression does not match.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, QUEST);
    result_ = result_ && optional_parameter_end(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // LPAR type RPAR | !LPAR <<skipParentheses>> | template_literal_type |
  // typeof_keyword (import_type | qualified_name) type_arguments? | import_type | ('-'? NUMERIC_LITERAL) |
  // STRING_LITERALS | qualified_name type_arguments?
  static boolean primary_type(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "primary_type")) {
      return false;
    }
    // The alternatives run in a fixed order and the first match wins. They are: a parenthesised
    // type, any other group skipParentheses accepts, a template literal type, a typeof query, an
    // import type, an optionally negative number, a string literal, and finally a dotted name with
    // optional type arguments. For `(Foo)` the first alternative matches, and for `-1` the sixth
    // does.
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    boolean result_ = primary_type_0(builder_, level_ + 1);
    if (!result_) result_ = primary_type_1(builder_, level_ + 1);
    if (!result_) result_ = template_literal_type(builder_, level_ + 1);
    if (!result_) result_ = primary_type_3(builder_, level_ + 1);
    if (!result_) result_ = import_type(builder_, level_ + 1);
    if (!result_) result_ = primary_type_5(builder_, level_ + 1);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, STRING_LITERALS);
    if (!result_) result_ = primary_type_7(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // LPAR type RPAR
  private static boolean primary_type_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "primary_type_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The `(`, the type and the `)` must all match. When they do not, as in `(a, b)`, the next
    // alternative explicitly refuses a `(`, so such input cannot match as a primary type.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, LPAR);
    result_ = result_ && type(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, RPAR);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // !LPAR <<skipParentheses>>
  private static boolean primary_type_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "primary_type_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // skipParentheses is tried only when the next token is not `(`. A `(` must either hold a
    // single type or start a function type.
    boolean result_ = primary_type_1_0(builder_, level_ + 1);
    result_ = result_ && skipParentheses(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // !LPAR
  private static boolean primary_type_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "primary_type_1_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 16);
    // Negated through frame kind 16. This is true exactly when `(` is not next.
    boolean result_ = !GrammarKitRecognizer.consumeToken(builder_, LPAR);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // typeof_keyword (import_type | qualified_name ) type_arguments?
  private static boolean primary_type_3(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "primary_type_3")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // Matches `typeof x.y` or `typeof import("m")`, with optional type arguments after them, as in
    // `typeof f<T>`. import_type is tried before qualified_name.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, TYPEOF_KEYWORD);
    result_ = result_ && primary_type_3_1(builder_, level_ + 1);
    result_ = result_ && primary_type_3_2(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // import_type | qualified_name
  private static boolean primary_type_3_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "primary_type_3_1")) {
      return false;
    }
    // import_type returns early unless `import` is next, so a name after `typeof` goes straight to
    // qualified_name.
    boolean result_ = import_type(builder_, level_ + 1);
    if (!result_) result_ = qualified_name(builder_, level_ + 1);
    return result_;
  }

  // type_arguments?
  private static boolean primary_type_3_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "primary_type_3_2")) {
      return false;
    }
    type_arguments(builder_, level_ + 1);
    return true;
  }

  // primary_type_5_0 NUMERIC_LITERAL
  private static boolean primary_type_5(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "primary_type_5")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The leading `-` is optional, but once it is consumed a NUMERIC_LITERAL must follow or the
    // alternative fails. So `-1` and `42` match and `-x` does not.
    boolean result_ = primary_type_5_0(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, NUMERIC_LITERAL);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // '-'?
  private static boolean primary_type_5_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "primary_type_5_0")) {
      return false;
    }
    // Consumes a `-` if present and succeeds either way.
    GrammarKitRecognizer.consumeToken(builder_, MINUS);
    return true;
  }

  // qualified_name primary_type_7_1
  private static boolean primary_type_7(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "primary_type_7")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The last alternative: a dotted name with an optional `<…>` list, as in `Foo`, `ns.Type` or
    // `Map<K, V>`.
    boolean result_ = qualified_name(builder_, level_ + 1);
    result_ = result_ && primary_type_7_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // type_arguments?
  private static boolean primary_type_7_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "primary_type_7_1")) {
      return false;
    }
    type_arguments(builder_, level_ + 1);
    return true;
  }

  // IDENTIFIER_NAMES qualified_name_1_0*
  static boolean qualified_name(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "qualified_name")) {
      return false;
    }
    // Returns before opening a section unless an identifier name is next. Each further segment
    // needs both a `.` and a name, so in `a.b.` the final dot does not form a segment and the name
    // ends as `a.b`.
    if (!GrammarKitRecognizer.nextTokenIs(builder_, IDENTIFIER_NAMES)) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, IDENTIFIER_NAMES);
    result_ = result_ && qualified_name_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // qualified_name_1_0*
  private static boolean qualified_name_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "qualified_name_1")) {
      return false;
    }
    int pos_;
    do {
      // Zero or more `.name` segments are allowed. A lone name is a complete qualified name.
      pos_ = GrammarKitRecognizer.current_position_(builder_);
    }
    while (qualified_name_1_0(builder_, level_ + 1) && GrammarKitRecognizer.empty_element_parsed_guard_(builder_, "qualified_name_1", pos_));
    return true;
  }

  // DOT IDENTIFIER_NAMES
  private static boolean qualified_name_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "qualified_name_1_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // consumeTokens receives DOT and IDENTIFIER_NAMES together with 0 as its second argument, and
    // the segment matches only if that call succeeds.
    boolean result_ = GrammarKitRecognizer.consumeTokens(builder_, 0, DOT, IDENTIFIER_NAMES);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // <<hasReturnType>> ':' (type_predicate | type)
  static boolean return_type(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "return_type")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // hasReturnType is consulted before the colon is checked. After the colon, a predicate such as
    // `x is T` or `asserts x` is tried before an ordinary type.
    boolean result_ = hasReturnType(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, COLON);
    result_ = result_ && return_type_2(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // type_predicate | type
  private static boolean return_type_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "return_type_2")) {
      return false;
    }
    // A predicate is attempted first. A plain type such as `Foo` fails both predicate forms,
    // because neither `is` follows it nor `asserts` leads, so type handles it.
    boolean result_ = type_predicate(builder_, level_ + 1);
    if (!result_) result_ = type(builder_, level_ + 1);
    return result_;
  }

  // &nextTokenIs(BACKQUOTE) BACKQUOTE template_literal_type_1 BACKQUOTE
  static boolean template_literal_type(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "template_literal_type")) {
      return false;
    }
    // Returns before opening a section unless a backquote is next. Inside the backquotes, text
    // pieces are STRING_TEMPLATE_PART tokens and each `$` is followed by a group passed to
    // skipParentheses. The loop ends at the first token that is neither, and then a closing
    // backquote is required.
    if (!GrammarKitRecognizer.nextTokenIs(builder_, BACKQUOTE)) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, BACKQUOTE);
    result_ = result_ && template_literal_type_1(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, BACKQUOTE);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // template_literal_type_1_0*
  private static boolean template_literal_type_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "template_literal_type_1")) {
      return false;
    }
    int pos_;
    do {
      // Zero pieces are allowed, so a pair of backquotes with nothing between them matches.
      pos_ = GrammarKitRecognizer.current_position_(builder_);
    }
    while (template_literal_type_1_0(builder_, level_ + 1) && GrammarKitRecognizer.empty_element_parsed_guard_(builder_, "template_literal_type_1", pos_));
    return true;
  }

  // STRING_TEMPLATE_PART | DOLLAR skipParentheses
  private static boolean template_literal_type_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "template_literal_type_1_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, STRING_TEMPLATE_PART);
    if (!result_) result_ = template_literal_type_1_0_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // DOLLAR skipParentheses
  private static boolean template_literal_type_1_0_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "template_literal_type_1_0_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // A `$` counts only when skipParentheses succeeds right after it. Otherwise this piece fails
    // and the loop stops at the `$`.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, DOLLAR);
    result_ = result_ && skipParentheses(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // function_type | type_1 | conditional_type
  static boolean type(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // There are three alternatives, tried in order: a function type, a constructor type with
    // optional `abstract`, and a conditional type, which reaches every union, operator, array and
    // primary form. Function types must come first. Otherwise the `(a)` in `(a) => b` would be
    // taken as a parenthesised primary type, leaving the `=>` unmatched.
    boolean result_ = function_type(builder_, level_ + 1);
    if (!result_) result_ = type_1(builder_, level_ + 1);
    if (!result_) result_ = conditional_type(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // type_1_0 newKeyword function_type
  private static boolean type_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // `abstract` is optional. `new` is required and must be followed by a complete function type,
    // so `new () => Foo` and `abstract new () => Foo` match, while a bare `new` does not.
    boolean result_ = type_1_0(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, NEW_KEYWORD);
    result_ = result_ && function_type(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // abstract?
  private static boolean type_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_1_0")) {
      return false;
    }
    // Consumes `abstract` when it is present and reports success either way.
    GrammarKitRecognizer.consumeToken(builder_, ABSTRACT_KEYWORD);
    return true;
  }

  // '<' type_arguments_1_0? '>'
  static boolean type_arguments(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_arguments")) {
      return false;
    }
    // Returns before opening a section unless `<` is next. The list inside is optional and may end
    // with a comma, so `<>`, `<A>` and `<A, B,>` all match, but only if `>` follows.
    if (!GrammarKitRecognizer.nextTokenIs(builder_, LT)) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, LT);
    result_ = result_ && type_arguments_1(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, GT);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // type_arguments_1_0?
  private static boolean type_arguments_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_arguments_1")) {
      return false;
    }
    type_arguments_1_0(builder_, level_ + 1);
    return true;
  }

  // type (',' type)* COMMA?
  private static boolean type_arguments_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_arguments_1_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // At least one type is needed once this list is entered. Further types each need a leading
    // comma, and one trailing comma is allowed.
    boolean result_ = type(builder_, level_ + 1);
    result_ = result_ && type_arguments_1_0_1(builder_, level_ + 1);
    result_ = result_ && type_arguments_1_0_2(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // (',' type)*
  private static boolean type_arguments_1_0_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_arguments_1_0_1")) {
      return false;
    }
    int pos_;
    do {
      pos_ = GrammarKitRecognizer.current_position_(builder_);
    }
    while (type_arguments_1_0_1_0(builder_, level_ + 1) && GrammarKitRecognizer.empty_element_parsed_guard_(builder_, "type_arguments_1_0_1", pos_));
    return true;
  }

  // COMMA type
  private static boolean type_arguments_1_0_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_arguments_1_0_1_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // In `<A,>`, the comma does not match this rule because no type follows it, so it is matched
    // as the trailing comma by type_arguments_1_0_2.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, COMMA);
    result_ = result_ && type(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // COMMA?
  private static boolean type_arguments_1_0_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_arguments_1_0_2")) {
      return false;
    }
    // Consumes one optional trailing comma and reports success either way.
    GrammarKitRecognizer.consumeToken(builder_, COMMA);
    return true;
  }

  // type_operator_0 | type_operator_1 | array_type
  static boolean type_operator(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_operator")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The prefix operators recurse into type_operator itself, so `keyof readonly T[]` nests.
    // `infer X` with an optional constraint is tried next, and array_type is the fallback that
    // every chain of operators ends in.
    boolean result_ = type_operator_0(builder_, level_ + 1);
    if (!result_) result_ = type_operator_1(builder_, level_ + 1);
    if (!result_) result_ = array_type(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // (keyof_keyword | readonly_keyword | awaited_keyword) type_operator
  private static boolean type_operator_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_operator_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The operator keyword must be followed by a complete type_operator. A keyword with nothing
    // usable after it fails this alternative.
    boolean result_ = type_operator_0_0(builder_, level_ + 1);
    result_ = result_ && type_operator(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // keyof_keyword | readonly_keyword | awaited_keyword
  private static boolean type_operator_0_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_operator_0_0")) {
      return false;
    }
    // Tried in the order keyof, readonly, awaited. Only one keyword is consumed per call, and
    // further keywords are taken by the recursion.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, KEYOF_KEYWORD);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, READONLY_KEYWORD);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, AWAITED_KEYWORD);
    return result_;
  }

  // INFER_KEYWORD IDENTIFIER_NAMES type_operator_1_2
  private static boolean type_operator_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_operator_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The `infer` keyword and the name are passed together to consumeTokens with 0 as its second
    // argument. A constraint after them is optional.
    boolean result_ = GrammarKitRecognizer.consumeTokens(builder_, 0, INFER_KEYWORD, IDENTIFIER_NAMES);
    result_ = result_ && type_operator_1_2(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // type_operator_1_2_0?
  private static boolean type_operator_1_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_operator_1_2")) {
      return false;
    }
    // The constraint's result is ignored, so `infer U` without `extends` still succeeds.
    type_operator_1_2_0(builder_, level_ + 1);
    return true;
  }

  // extends_keyword union_type !'?'
  private static boolean type_operator_1_2_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_operator_1_2_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The constraint is kept only when no `?` follows its union. `infer U extends string` keeps it
    // before `]` or `,`, but not before `?`, where the `extends` begins a conditional type
    // instead.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, EXTENDS_KEYWORD);
    result_ = result_ && union_type(builder_, level_ + 1);
    result_ = result_ && type_operator_1_2_0_2(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // !'?'
  private static boolean type_operator_1_2_0_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_operator_1_2_0_2")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 16);
    // Negated through frame kind 16. This is true only when `?` is not the next token.
    boolean result_ = !GrammarKitRecognizer.consumeToken(builder_, QUEST);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // type_parameter_0_0* IDENTIFIER_NAMES type_parameter_2 type_parameter_3
  static boolean type_parameter(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameter")) {
      return false;
    }
    // Checks, before any section is opened, that the next token is in IDENTIFIER_NAMES or
    // TYPE_PARAMETER_MODIFIERS. Then come modifiers, the name, an optional `extends` constraint
    // and an optional `= default`, as in `T extends A = B`.
    if (!GrammarKitRecognizer.nextTokenIs(builder_, "", IDENTIFIER_NAMES, TYPE_PARAMETER_MODIFIERS)) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    boolean result_ = type_parameter_0(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, IDENTIFIER_NAMES);
    result_ = result_ && type_parameter_2(builder_, level_ + 1);
    result_ = result_ && type_parameter_3(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // type_parameter_0_0*
  private static boolean type_parameter_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameter_0")) {
      return false;
    }
    int pos_;
    do {
      // Zero or more modifiers, each tried through type_parameter_0_0. The starting position of
      // each attempt goes to empty_element_parsed_guard_.
      pos_ = GrammarKitRecognizer.current_position_(builder_);
    }
    while (type_parameter_0_0(builder_, level_ + 1) && GrammarKitRecognizer.empty_element_parsed_guard_(builder_, "type_parameter_0", pos_));
    return true;
  }

  // TYPE_PARAMETER_MODIFIERS type_parameter_0_0_1
  private static boolean type_parameter_0_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameter_0_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // A modifier is consumed only when an identifier-name token follows it. A modifier-set token
    // with anything else after it is not taken here, and must then match IDENTIFIER_NAMES itself
    // to serve as the name.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, TYPE_PARAMETER_MODIFIERS);
    result_ = result_ && type_parameter_0_0_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // &IDENTIFIER_NAMES
  private static boolean type_parameter_0_0_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameter_0_0_1")) {
      return false;
    }
    // Lookahead through frame kind 8. The identifier name is required but is tested here, not
    // taken as part of the modifier.
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_, level_, 8);
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, IDENTIFIER_NAMES);
    GrammarKitRecognizer.exit_section_(builder_, level_, left_marker_, result_, false, null);
    return result_;
  }

  // type_parameter_2_0?
  private static boolean type_parameter_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameter_2")) {
      return false;
    }
    // The constraint is optional, so a type parameter with no `extends` still succeeds.
    type_parameter_2_0(builder_, level_ + 1);
    return true;
  }

  // extends_keyword type
  private static boolean type_parameter_2_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameter_2_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // The keyword must be followed by a whole type, which may itself be a conditional, function or
    // union type.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, EXTENDS_KEYWORD);
    result_ = result_ && type(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // type_parameter_3_0?
  private static boolean type_parameter_3(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameter_3")) {
      return false;
    }
    // The default is optional, so a type parameter with no `=` still succeeds.
    type_parameter_3_0(builder_, level_ + 1);
    return true;
  }

  // EQ type
  private static boolean type_parameter_3_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameter_3_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // `=` must be followed by a full type for the default to count.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, EQ);
    result_ = result_ && type(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // <<hasTypeParameters>> '<' type_parameters_2 '>'
  static boolean type_parameters(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameters")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // hasTypeParameters decides first whether to read a type-parameter list at all. Once that gate
    // passes, the list between `<` and `>` may be empty and may end with a comma, so `<>`, `<T>`
    // and `<T, U,>` match.
    boolean result_ = hasTypeParameters(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, LT);
    result_ = result_ && type_parameters_2(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, GT);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // type_parameters_2_0?
  private static boolean type_parameters_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameters_2")) {
      return false;
    }
    // The list inside the angle brackets is optional, so `<>` still succeeds here.
    type_parameters_2_0(builder_, level_ + 1);
    return true;
  }

  // type_parameter type_parameters_2_0_1 type_parameters_2_0_2
  private static boolean type_parameters_2_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameters_2_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // At least one type parameter is needed once this list is entered. The others each need a
    // leading comma, and a single trailing comma is allowed.
    boolean result_ = type_parameter(builder_, level_ + 1);
    result_ = result_ && type_parameters_2_0_1(builder_, level_ + 1);
    result_ = result_ && type_parameters_2_0_2(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // (',' type_parameter)*
  private static boolean type_parameters_2_0_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameters_2_0_1")) {
      return false;
    }
    int pos_;
    do {
      pos_ = GrammarKitRecognizer.current_position_(builder_);
    }
    while (type_parameters_2_0_1_0(builder_, level_ + 1) && GrammarKitRecognizer.empty_element_parsed_guard_(builder_, "type_parameters_2_0_1", pos_));
    return true;
  }

  // ',' type_parameter
  private static boolean type_parameters_2_0_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameters_2_0_1_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // In `<T,>` the comma does not match this rule because no type parameter follows it, so it
    // becomes the trailing comma matched by type_parameters_2_0_2.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, COMMA);
    result_ = result_ && type_parameter(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // COMMA?
  private static boolean type_parameters_2_0_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_parameters_2_0_2")) {
      return false;
    }
    // Takes one optional trailing comma.
    GrammarKitRecognizer.consumeToken(builder_, COMMA);
    return true;
  }

  // type_predicate_0 | type_predicate_1
  static boolean type_predicate(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_predicate")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // There are two forms, with the asserts form tried first: `asserts x`, `asserts this` or
    // `asserts x is T`, and `x is T` or `this is T`.
    boolean result_ = type_predicate_0(builder_, level_ + 1);
    if (!result_) result_ = type_predicate_1(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // asserts_keyword type_predicate_0_1 type_predicate_0_2
  private static boolean type_predicate_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_predicate_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // `asserts` must be followed by `this` or a name. The `is T` part is optional here, but
    // type_predicate_1 requires it.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, ASSERTS_KEYWORD);
    result_ = result_ && type_predicate_0_1(builder_, level_ + 1);
    result_ = result_ && type_predicate_0_2(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // thisKeyword | IDENTIFIER_NAMES
  private static boolean type_predicate_0_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_predicate_0_1")) {
      return false;
    }
    // `this` is tried before an identifier name.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, THIS_KEYWORD);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, IDENTIFIER_NAMES);
    return result_;
  }

  // type_predicate_0_2_0?
  private static boolean type_predicate_0_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_predicate_0_2")) {
      return false;
    }
    // The result is ignored, so `asserts x` without `is` is a complete predicate.
    type_predicate_0_2_0(builder_, level_ + 1);
    return true;
  }

  // is_keyword type
  private static boolean type_predicate_0_2_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_predicate_0_2_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // `is` must be followed by a full type.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, IS_KEYWORD);
    result_ = result_ && type(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // type_predicate_1_0 is_keyword type
  private static boolean type_predicate_1(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_predicate_1")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // All three parts are needed. A name not followed by `is` fails here, and the caller then
    // tries an ordinary type.
    boolean result_ = type_predicate_1_0(builder_, level_ + 1);
    result_ = result_ && GrammarKitRecognizer.consumeToken(builder_, IS_KEYWORD);
    result_ = result_ && type(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // thisKeyword | IDENTIFIER_NAMES
  private static boolean type_predicate_1_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "type_predicate_1_0")) {
      return false;
    }
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, THIS_KEYWORD);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, IDENTIFIER_NAMES);
    return result_;
  }

  // union_type_0 type_operator union_type_2
  static boolean union_type(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "union_type")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // An optional leading `|` or `&` is allowed, then one operand, then any number of further
    // operands each preceded by `|` or `&`. So `| A | B` and `A & B` both match. Both operators
    // are handled by the same rule, so `A | B & C` is read as one flat sequence.
    boolean result_ = union_type_0(builder_, level_ + 1);
    result_ = result_ && type_operator(builder_, level_ + 1);
    result_ = result_ && union_type_2(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // union_type_0_0?
  private static boolean union_type_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "union_type_0")) {
      return false;
    }
    // The result of the leading operator test is ignored, so a union without a leading `|` or `&`
    // still succeeds.
    union_type_0_0(builder_, level_ + 1);
    return true;
  }

  // '|' | '&'
  private static boolean union_type_0_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "union_type_0_0")) {
      return false;
    }
    // `|` is tried before `&`, and at most one of them is taken.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, OR);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, AND);
    return result_;
  }

  // (union_type_2_0)*
  private static boolean union_type_2(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "union_type_2")) {
      return false;
    }
    int pos_;
    do {
      // Zero further operands are allowed, so a single operand is a complete union. Each attempt's
      // start position goes to empty_element_parsed_guard_.
      pos_ = GrammarKitRecognizer.current_position_(builder_);
    }
    while (union_type_2_0(builder_, level_ + 1) && GrammarKitRecognizer.empty_element_parsed_guard_(builder_, "union_type_2", pos_));
    return true;
  }

  // union_type_2_0_0 type_operator
  private static boolean union_type_2_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "union_type_2_0")) {
      return false;
    }
    Marker left_marker_ = GrammarKitRecognizer.enter_section_(builder_);
    // Each further operand needs its operator. In `A |`, the final `|` has no operand after it, so
    // it does not form a pair with this rule.
    boolean result_ = union_type_2_0_0(builder_, level_ + 1);
    result_ = result_ && type_operator(builder_, level_ + 1);
    GrammarKitRecognizer.exit_section_(builder_, left_marker_, null, result_);
    return result_;
  }

  // '|' | '&'
  private static boolean union_type_2_0_0(State builder_, int level_) {
    if (!GrammarKitRecognizer.recursion_guard_(builder_, level_, "union_type_2_0_0")) {
      return false;
    }
    // Same operator test as union_type_0_0, here required before each further operand.
    boolean result_ = GrammarKitRecognizer.consumeToken(builder_, OR);
    if (!result_) result_ = GrammarKitRecognizer.consumeToken(builder_, AND);
    return result_;
  }

}
