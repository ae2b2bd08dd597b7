/*
 * Declares the element types that the Spring EL lexer and parser share, plus token sets that group
 * related ones. Interface fields are implicitly public static final, so each type is one shared
 * instance compared by identity. Most are ISpELElementType instances bound to the Spring EL
 * language, while the floating-point literal type and both string literal types are built from the
 * JSP EL element type class instead.
 */
package com.intellij.spring.el.lexer;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.tree.jsp.el.IELElementType;
import com.intellij.spring.el.SpringELLanguage;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public interface SpringELTokenType {
  /**
   * Its constructor is private, so new instances can be created only inside this interface.
   */
  class ISpELElementType extends IElementType {
    private ISpELElementType(@NotNull @NonNls String debugName) {
      super(debugName, SpringELLanguage.INSTANCE);
    }
  }
  /**
   * Two distinct start markers are defined, so a check on SPEL_EL_START alone does not match
   * SPEL_EL_SHEBANG_START.
   */
  IElementType SPEL_EL_START = new ISpELElementType("SPEL_EL_START");
  IElementType SPEL_EL_SHEBANG_START = new ISpELElementType("SPEL_EL_SHEBANG_START");
  IElementType SPEL_EL_END = new ISpELElementType("SPEL_EL_END");

  /**
   * Whitespace and bad-character types are ordinary language tokens here; this interface defines
   * no token set marking them as skippable.
   */
  IElementType SPEL_WHITESPACE = new ISpELElementType("SPEL_WHITESPACE");
  IElementType SPEL_BAD_CHARACTER = new ISpELElementType("SPEL_BAD_CHARACTER");

  IElementType SPEL_DOT = new ISpELElementType("SPEL_DOT");
  IElementType SPEL_COMMA = new ISpELElementType("SPEL_COMMA");
  IElementType SPEL_QUEST = new ISpELElementType("SPEL_QUEST");
  IElementType SPEL_COLON = new ISpELElementType("SPEL_COLON");
  IElementType SPEL_ASSIGNMENT = new ISpELElementType("SPEL_ASSIGNMENT");

  IElementType SPEL_PLUS = new ISpELElementType("SPEL_PLUS");
  IElementType SPEL_MINUS = new ISpELElementType("SPEL_MINUS");
  IElementType SPEL_MULTIPLY = new ISpELElementType("SPEL_MULTIPLY");
  IElementType SPEL_DIVISION = new ISpELElementType("SPEL_DIVISION");
  IElementType SPEL_MODULO = new ISpELElementType("SPEL_MODULO");

  IElementType SPEL_LPARENTH = new ISpELElementType("SPEL_LPARENTH");
  IElementType SPEL_RPARENTH = new ISpELElementType("SPEL_RPARENTH");
  IElementType SPEL_LBRACKET = new ISpELElementType("SPEL_LBRACKET");
  IElementType SPEL_RBRACKET = new ISpELElementType("SPEL_RBRACKET");
  IElementType SPEL_L_CURLY = new ISpELElementType("SPEL_L_CURLY");
  IElementType SPEL_R_CURLY = new ISpELElementType("SPEL_R_CURLY");

  IElementType SPEL_IDENTIFIER = new ISpELElementType("SPEL_IDENTIFIER");
  
  IElementType SPEL_INTEGER_LITERAL = new ISpELElementType("SPEL_INTEGER_LITERAL");
  /**
   * Unlike its neighbours, this type and the two string literal types below are IELElementType
   * instances, so an instanceof ISpELElementType test does not match them.
   */
  IElementType SPEL_FLOATING_POINT_LITERAL = new IELElementType("SPEL_FLOATING_POINT_LITERAL");

  IElementType SPEL_STRING_LITERAL = new IELElementType("SPEL_STRING_LITERAL");
  IElementType SPEL_ESCAPED_STRING_LITERAL = new IELElementType("SPEL_ESCAPED_STRING_LITERAL");

  IElementType SPEL_TRUE = new ISpELElementType("SPEL_TRUE");
  IElementType SPEL_FALSE = new ISpELElementType("SPEL_FALSE");
  IElementType SPEL_NULL = new ISpELElementType("SPEL_NULL");

  /**
   * SPEL_DIV, SPEL_MOD, SPEL_AND, SPEL_OR and SPEL_NOT_KEYWORD are distinct types from
   * SPEL_DIVISION, SPEL_MODULO, SPEL_AND_AND, SPEL_OR_OR and SPEL_NOT, so a check for one of them
   * never matches the others.
   */
  IElementType SPEL_DIV = new ISpELElementType("SPEL_DIV");
  IElementType SPEL_MOD = new ISpELElementType("SPEL_MOD");
  IElementType SPEL_AND = new ISpELElementType("SPEL_AND");
  IElementType SPEL_AND_AND = new ISpELElementType("SPEL_AND_AND");
  IElementType SPEL_OR = new ISpELElementType("SPEL_OR");
  IElementType SPEL_OR_OR = new ISpELElementType("SPEL_OR_OR");
  IElementType SPEL_NOT_KEYWORD = new ISpELElementType("SPEL_NOT_KEYWORD");
  IElementType SPEL_NOT = new ISpELElementType("SPEL_NOT");
  IElementType SPEL_DEC = new ISpELElementType("SPEL_DEC");
  IElementType SPEL_INC = new ISpELElementType("SPEL_INC");

  IElementType SPEL_EQUAL = new ISpELElementType("SPEL_EQUAL");
  IElementType SPEL_NOT_EQUAL = new ISpELElementType("SPEL_NOT_EQUAL");

  /**
   * These are separate from SPEL_EQUAL and SPEL_NOT_EQUAL above; code that handles equality by
   * type has to list both pairs.
   */
  IElementType SPEL_EQ = new ISpELElementType("SPEL_EQ");
  IElementType SPEL_NE = new ISpELElementType("SPEL_NE");

  IElementType SPEL_LT = new ISpELElementType("SPEL_LT");
  IElementType SPEL_GT = new ISpELElementType("SPEL_GT");
  IElementType SPEL_LE = new ISpELElementType("SPEL_LE");
  IElementType SPEL_GE = new ISpELElementType("SPEL_GE");

  /**
   * This second comparison group is distinct from SPEL_LT through SPEL_GE, so a check on one group
   * does not cover the other.
   */
  IElementType SPEL_LESS = new ISpELElementType("SPEL_LESS");
  IElementType SPEL_LESS_OR_EQUAL = new ISpELElementType("SPEL_LESS_OR_EQUAL");
  IElementType SPEL_GREATER = new ISpELElementType("SPEL_GREATER");
  IElementType SPEL_GREATER_OR_EQUAL = new ISpELElementType("SPEL_GREATER_OR_EQUAL");

  IElementType SPEL_ELVIS = new ISpELElementType("SPEL_ELVIS");
  IElementType SPEL_MATCHES = new ISpELElementType("SPEL_MATCHES");

  IElementType SPEL_INSTANCEOF = new ISpELElementType("SPEL_INSTANCEOF");

  IElementType SPEL_NEW = new ISpELElementType("SPEL_NEW");
  IElementType SPEL_TYPE = new ISpELElementType("SPEL_TYPE");

  IElementType SPEL_BEAN_PREFIX = new ISpELElementType("SPEL_BEAN_PREFIX");
  IElementType SPEL_VARIABLE_PREFIX = new ISpELElementType("SPEL_VARIABLE_PREFIX");

  IElementType SPEL_SAFE_NAVIGATION = new ISpELElementType("SPEL_SAFE_NAVIGATION");

  IElementType SPEL_POWER = new ISpELElementType("SPEL_POWER");
  IElementType SPEL_BETWEEN = new ISpELElementType("SPEL_BETWEEN");

  IElementType SPEL_SELECTION = new ISpELElementType("SPEL_SELECTION");
  IElementType SPEL_PROJECTION = new ISpELElementType("SPEL_PROJECTION");
  IElementType SPEL_FIRST_MATCHING = new ISpELElementType("SPEL_FIRST_MATCHING");
  IElementType SPEL_LAST_MATCHING = new ISpELElementType("SPEL_LAST_MATCHING");

  /**
   * Lets callers test for either string literal type with one contains call instead of comparing
   * against each type.
   */
  TokenSet SPEL_STRING_LITERALS = TokenSet.create(
    SPEL_STRING_LITERAL, SPEL_ESCAPED_STRING_LITERAL
  );

  /**
   * Groups the four selection and projection tokens so they can be tested as one set.
   */
  TokenSet SELECTIONS = TokenSet.create(
    SPEL_SELECTION, SPEL_PROJECTION, SPEL_FIRST_MATCHING, SPEL_LAST_MATCHING
  );

  /**
   * Membership is by element type identity, so a token outside these five, such as SPEL_PLUS, is
   * not contained.
   */
  TokenSet OPERATIONS = TokenSet.create(
      SPEL_ELVIS, SPEL_SAFE_NAVIGATION,
      SPEL_POWER, SPEL_INC, SPEL_DEC
  );
}
