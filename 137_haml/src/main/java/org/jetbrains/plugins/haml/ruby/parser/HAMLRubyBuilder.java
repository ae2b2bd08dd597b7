/*
 * Adapts the Ruby parser's builder to Ruby code embedded in HAML, where indentation marks where a
 * Ruby block ends. Each `startScope` pushes the indent of the scope's first token together with
 * the tokens that scope accepts, and `finishScope` pops it. `getTokenType` and
 * `getNotEolTokenType` return null, which the parser sees as the end of its input, when an INDENT
 * is not deeper than the open scope or when, after a HAML EOL, a token starts to the left of that
 * scope. Both lookups are cached until `invalidateNextTokens` clears them. `advanceLexer` records
 * when an EOL is passed, which turns on the indent check after an EOL.
 */
package org.jetbrains.plugins.haml.ruby.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.haml.psi.HAMLTokenTypes;
import org.jetbrains.plugins.haml.psi.IHAMLOuterElementType;
import org.jetbrains.plugins.haml.ruby.HAMLRubyLexer;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.ruby.lang.lexer.RubyTokenTypes;
import org.jetbrains.plugins.ruby.ruby.lang.parser.parsingUtils.ErrorMsg;
import org.jetbrains.plugins.ruby.ruby.lang.parser.parsingUtils.RBuilderImpl;
import org.jetbrains.plugins.ruby.ruby.sdk.LanguageLevel;

public class HAMLRubyBuilder extends RBuilderImpl {
  /**
   * Holds one entry per open scope: the indent at which the scope started and the tokens it
   * accepts.
   */
  private final Stack<Pair<Integer, TokenSet>> myIndentsStack = new Stack<Pair<Integer, TokenSet>>();
  private HAMLRubyLexer myLexer;
  /**
   * Set once `advanceLexer` passes a HAML EOL and cleared by each `startScope`. The column check
   * in the fetch methods applies only while it is set.
   */
  private boolean hamlEolSeen = false;
  /**
   * The cached next token type at the time of the last `advanceLexer`, read by `matchIgnoreEOL`.
   */
  private IElementType myLastTokenType;
  private IElementType myNextTokenType;
  private IElementType myNextNotEolTokenType;

  public HAMLRubyBuilder(@NotNull final PsiBuilder psiBuilder, final LanguageLevel languageLevel) {
    super(psiBuilder, languageLevel);

    myLexer = (HAMLRubyLexer)((PsiBuilderImpl)myBuilder).getLexer();
  }

  public void error(@NotNull String error) {
    // An error about a missing `=>` is dropped, and every other error gets a "[RUBY]" prefix.
    if (error.equals(ErrorMsg.expected(RubyTokenTypes.tASSOC))) return; // => is a valid ruby expression
    super.error("[RUBY] " + error);
  }

  public boolean isAcceptableErrorToken(IElementType tokenType) {
    return tokenType instanceof IHAMLOuterElementType || super.isAcceptableErrorToken(tokenType);
  }

  public void startScope(TokenSet acceptedTokens) {
    super.startScope(acceptedTokens);

    hamlEolSeen = false;
    myIndentsStack.push(Pair.create(myLexer.getIndent(getTokenStart()), acceptedTokens));
  }

  public void finishScope() {
    super.finishScope();

    myIndentsStack.pop();
  }

  public IElementType getTokenType() {
     // A cached null is treated as not computed, so an end-of-scope result is fetched again on
     // every call.
     if (myNextTokenType == null) {
       return myNextTokenType = fetchNextTokenType();
     }
     else {
       return myNextTokenType;
     }
  }

  /**
   * An indent continues the scope when no scope is open or the indent is deeper than the scope's.
   * An equal indent continues it only when the token two ahead is elsif, else or when. For
   * example, with a scope at 2, an indent of 4 continues, an indent of 2 before `else` continues,
   * and any other indent of 2 ends the scope.
   */
  private boolean checkIndent(int indentLength) {
    boolean indentMightBeEqual = myBuilder.lookAhead(2) == RubyTokenTypes.kELSIF ||
                                 myBuilder.lookAhead(2) == RubyTokenTypes.kELSE ||
                                 myBuilder.lookAhead(2) == RubyTokenTypes.kWHEN;
    return myIndentsStack.isEmpty() ||
        myIndentsStack.peek().first < indentLength ||
        indentMightBeEqual && (myIndentsStack.peek().first == indentLength);
  }

  @Nullable
  private IElementType fetchNextTokenType() {
    IElementType tokenType = super.getTokenType();

    if (tokenType == null) {
      return null;
    }
    else if (tokenType == HAMLTokenTypes.EOL) {
      return tokenType;
    }
    else if (tokenType == HAMLTokenTypes.INDENT) {
      int indentLength = getTokenLength();

      assert indentLength > 0 : "indent length cannot be 0";

      // An accepted indent is skipped through `super.advanceLexer`, which leaves `hamlEolSeen` and
      // `myLastTokenType` unchanged, and the next token is fetched.
      if (checkIndent(indentLength)) {
        super.advanceLexer();;
        return fetchNextTokenType();
      }
      else {
        return null;
      }
    }

    if (hamlEolSeen && !myIndentsStack.isEmpty()) {
      final Pair<Integer, TokenSet> stackInfo = myIndentsStack.peek();

      final Integer stackIndent = stackInfo.first;
      final TokenSet acceptedTokens = stackInfo.second;
      final int tokenIndent = myLexer.getIndent(getTokenStart());

      // After an EOL, a token left of the scope's indent ends the scope. A token at the same
      // indent ends it only if it is a HAML injection that the scope doesn't accept. For example,
      // with a scope at 2, a token at 0 gives null and an ordinary token at 2 is returned.
      if (stackIndent >= tokenIndent &&
          // injection tag as a final line
          (stackIndent != tokenIndent || tokenType == HAMLTokenTypes.HAML_INJECTION_IN_RUBY && !acceptedTokens.contains(tokenType))) {
        return null;
      }
      else {
        return tokenType;
      }
    }

    return tokenType;
  }

  public IElementType getNotEolTokenType() {
    if (myNextNotEolTokenType == null) {
      return myNextNotEolTokenType = fetchNextNotEolTokenType();
    }
    else {
      return myNextNotEolTokenType;
    }
  }

  @Nullable
  private IElementType fetchNextNotEolTokenType() {
    // Works like `fetchNextTokenType`, but for the next token that is not an EOL, using that
    // token's length and start.
    IElementType notEolTokenType = super.getNotEolTokenType();

    if (notEolTokenType == null) {
      return null;
    }
    else if (notEolTokenType == HAMLTokenTypes.EOL) {
      return notEolTokenType;
    }
    else if (notEolTokenType == HAMLTokenTypes.INDENT) {
      int indentLength = getNotEolTokenLength();
      assert indentLength > 0 : "indent length cannot be 0";
      if (checkIndent(indentLength)) {
        super.advanceLexer();
        return fetchNextNotEolTokenType();
      }
      else {
        return null;
      }
    }

    if (hamlEolSeen && !myIndentsStack.isEmpty()) {
      final Pair<Integer, TokenSet> stackInfo = myIndentsStack.peek();

      final Integer stackIndent = stackInfo.first;
      final TokenSet acceptedTokens = stackInfo.second;
      final int tokenIndent = myLexer.getIndent(getNotEolTokenStart());

      if (stackIndent >= tokenIndent &&
          // injection tag as a final line
          (stackIndent != tokenIndent ||
           notEolTokenType == HAMLTokenTypes.HAML_INJECTION_IN_RUBY &&
             !acceptedTokens.contains(notEolTokenType))) {
        return null;
      }
      else {
        return notEolTokenType;
      }
    }

    return notEolTokenType;
  }

  public void advanceLexer() {
    myLastTokenType = myNextTokenType;

    // The type is read from the parent before advancing, so the flag marks that the token just
    // consumed was an EOL.
    if (super.getTokenType() == HAMLTokenTypes.EOL) {
      hamlEolSeen = true;
    }
    super.advanceLexer();
  }

  @Override
  public void matchIgnoreEOL(IElementType token) {
    // For `end` or `}`, nothing is matched and no error is raised when the next non-EOL token is
    // something else. This lets a HAML block close by indentation alone.
    if (token == RubyTokenTypes.kEND || token == RubyTokenTypes.tRBRACE) {
      final IElementType notEolTokenType = getNotEolTokenType();

      // An explicit `end` right after a HAML Ruby code marker is reported as a HAML-specific
      // error, yet it is still matched below.
      if (myLastTokenType == HAMLTokenTypes.RUBY_CODE_MARKER && notEolTokenType == RubyTokenTypes.kEND) {
        error(RBundle.message("parsing.haml.end")); 
      }
      
      if (notEolTokenType != token) {
        return;
      }
    }

    super.matchIgnoreEOL(token);
  }

  public void invalidateNextTokens() {
    // Both cached lookups are cleared as well, so the next calls fetch them again against the
    // current lexer position.
    super.invalidateNextTokens();
    myNextTokenType = null;
    myNextNotEolTokenType = null;
  }
}
