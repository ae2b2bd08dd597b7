/*
 * Chooses how JavaScript, TypeScript, JSDoc and embedded XML elements are split into words for the
 * spellchecker. getTokenizer first asks each registered JSSpellcheckerProvider extension, then
 * walks a chain of element-type checks. Each check either turns checking off with EMPTY_TOKENIZER,
 * picks one of the four tokenizers held in fields, or falls through to the base strategy. The
 * nested tokenizers feed text to a TokenConsumer: literals are unescaped with offsets mapped back
 * to the source, quoted property names are unquoted, and JSDoc description text goes through the
 * comment splitter. When the registry flag read by useTextLevelSpellchecking is on, literals,
 * JSDoc descriptions and comments reaching the final check get no tokens here.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.completion.HtmlCompletionContributor;
import com.intellij.json.psi.impl.JSStringLiteralEscaper;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocDescription;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlText;
import com.intellij.spellchecker.inspections.CommentSplitter;
import com.intellij.spellchecker.inspections.IdentifierSplitter;
import com.intellij.spellchecker.inspections.PlainTextSplitter;
import com.intellij.spellchecker.inspections.TextSplitter;
import com.intellij.spellchecker.tokenizer.EscapeSequenceTokenizer;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.TokenConsumer;
import com.intellij.spellchecker.tokenizer.Tokenizer;

import org.jetbrains.annotations.NotNull;

public class JSSpellcheckingStrategy extends SpellcheckingStrategy {
  /**
   * The tokenizers hold no fields of their own, so one instance of each is shared by every call to
   * getTokenizer.
   */
  private final Tokenizer<JSLiteralExpression> myLiteralTokenizer = new JSLiteralTokenizer();
  private final Tokenizer<JSNamedElement> myPropertyTokenizer = new MyPropertyTokenizer();
  private final Tokenizer<JSNamedElement> myAttributeValueTokenizer = new MyAttributeValueTokenizer();
  private final Tokenizer<PsiElement> myDescriptionTokenizer = new MyDescriptionTokenizer();

  @Override
  public @NotNull Tokenizer getTokenizer(PsiElement element) {
    // Extensions take priority: the first provider that returns a non-null tokenizer wins, so
    // provider order settles conflicts.
    for (JSSpellcheckerProvider spellcheckerProvider : JSSpellcheckerProvider.EP.getExtensions()) {
      final Tokenizer tokenizer = spellcheckerProvider.getTokenizer(element);
      if (tokenizer != null) return tokenizer;
    }

    if (element instanceof TypeScriptFunctionType) return EMPTY_TOKENIZER;
    if (element instanceof TypeScriptModule) {
      PsiElement child = ((TypeScriptModule)element).getNameIdentifier();

      // we must not spell check "module """ but "module foo"
      if (child instanceof JSLiteralExpression) {
        return EMPTY_TOKENIZER;
      }
    }

    PsiElement parent = element.getParent();

    // A function expression directly under an element that owns a name identifier yields nothing
    // here, leaving that name to the parent.
    if ((element instanceof JSFunctionExpression) && (parent instanceof PsiNameIdentifierOwner)) {
      return EMPTY_TOKENIZER;
    }

    if (element instanceof JSLiteralExpression) {
      if (element instanceof JSXmlLiteralExpression || useTextLevelSpellchecking()) {
        return EMPTY_TOKENIZER;
      }
      // A string passed as an argument to a require call is a module path, such as
      // require("./utils"), so it is not checked as words.
      if (parent instanceof JSArgumentList &&
          parent.getParent() instanceof JSCallExpression &&
          ((JSCallExpression)parent.getParent()).isRequireCall()) {
        return EMPTY_TOKENIZER;
      }

      return myLiteralTokenizer;
    }
    else if (element instanceof JSAttribute) {
      PsiReference reference = element.getReference();

      // attributes whose reference resolves are not checked
      if (reference!=null && reference.resolve() != null) return EMPTY_TOKENIZER;
    }
    else if (element instanceof JSProperty || element instanceof TypeScriptPropertySignature) {
      PsiElement child = nameIdentifier((JSNamedElement)element);

      // Find a property that is escaped, and return appropriate tokenizer
      if (child != null && (child.textContains('\'') || child.textContains('"'))) {
        // Example: 'user-name' unquotes to user-name, which is not a Java identifier, so the raw
        // text goes to the attribute-value tokenizer; 'userName' unquotes to userName and is split
        // as an identifier.
        String textVal = StringUtil.unquoteString(child.getText());

        // if the text is a valid identifier, the escaping should be put aside and the identifier treated regulary
        return (!StringUtil.isJavaIdentifier(textVal)) ? myAttributeValueTokenizer : myPropertyTokenizer;
      }
    }
    else if (element instanceof JSDefinitionExpression){
      return EMPTY_TOKENIZER;
    }
    else if (element instanceof JSQualifiedNamedElement) {
      final PsiElement node = nameIdentifier((JSQualifiedNamedElement) element);

      // A name identifier containing dots, such as a.b.c, is passed to the plain text splitter
      // instead of falling through to the base strategy.
      if (node != null && node.textContains('.')) {
        return myAttributeValueTokenizer;
      }
    }
    else if (element instanceof XmlAttributeValue) {
      // The cast relies on an attribute value's parent being an XmlAttribute; if HTML completion
      // offers specific values for that attribute, the value is not spellchecked.
      if (HtmlCompletionContributor.addSpecificCompletions((XmlAttribute)parent).length > 0) return EMPTY_TOKENIZER;
    }
    else if (element instanceof XmlText) {
      return TEXT_TOKENIZER;
    }
    else if (element.getNode().getElementType() == JSDocTokenTypes.DOC_COMMENT_DATA && element.getParent() instanceof JSDocDescription) {
      return useTextLevelSpellchecking() ? EMPTY_TOKENIZER : myDescriptionTokenizer;
    }
    else if (element instanceof JSDocComment) {
      return EMPTY_TOKENIZER;
    }

    if (useTextLevelSpellchecking() && element instanceof PsiComment) {
      return EMPTY_TOKENIZER;
    }
    // Elements that match no branch, or whose branch finds no reason to return, get the base
    // strategy's default tokenizer.
    return super.getTokenizer(element);
  }

  public boolean useTextLevelSpellchecking() {
    // The second argument makes a missing registry key read as false.
    return Registry.is("spellchecker.grazie.enabled", false);
  }

  public static class JSLiteralTokenizer extends EscapeSequenceTokenizer<JSLiteralExpression> {
    @Override
    public void tokenize(@NotNull JSLiteralExpression element, @NotNull TokenConsumer consumer) {
      // If another language is injected into the literal, that language owns the text and the
      // literal is skipped.
      if (element instanceof PsiLanguageInjectionHost) {
        // literals with injected content are skipped
        final InjectedLanguageManager manager = InjectedLanguageManager.getInstance(element.getProject());
        if (manager.getInjectedPsiFiles(element) != null) return;
      }

      if (shouldNotCheckLiteral(element)) return;
      // A template with ${} arguments is checked only in its string segments, so placeholder code
      // is never split into words.
      if (element instanceof JSStringTemplateExpression && ((JSStringTemplateExpression)element).getArguments().length > 0) {
        for (TextRange range : ((JSStringTemplateExpression)element).getStringRanges()) {
          consumeRange(element, range, consumer);
        }
      } else {
        // Otherwise the whole body between the quotes or backticks is used as one range.
        TextRange range = JSStringUtil.getStringLiteralOrTemplateUnquotedRange(element.getText());
        consumeRange(element, range, consumer);
      }
    }

    private static void consumeRange(JSLiteralExpression element, TextRange range,TokenConsumer consumer) {
      String literalText = range.substring(element.getText());

      // Unescaping runs only when a backslash is present; sourceOffsets maps each unescaped
      // character back to the source. Example: in 'don\'t' the unescaped text is don't, and
      // characters after the apostrophe sit one position further right in the source.
      if (literalText.contains("\\")) {
        StringBuilder unescapedText = new StringBuilder();
        JSStringLiteralEscaper.SourceOffsets sourceOffsets = new JSStringLiteralEscaper.SourceOffsets();

        JSStringLiteralEscaper.parseStringCharacters(
          literalText,
          unescapedText,
          sourceOffsets,
          element.isRegExpLiteral(),
          (element instanceof JSStringTemplateExpression)
        );

        processTextWithOffsets(
          element,
          consumer,
          unescapedText,
          sourceOffsets.toOffsetArray(),
          range.getStartOffset()
        );
      }
      else {
        // Without escapes the element text is passed as is; offset 0 is used because the range is
        // already relative to the element.
        consumer.consumeToken(
          element,
          element.getText(),
          false,
          0,
          range,
          PlainTextSplitter.getInstance()
        );
      }
    }

    protected boolean shouldNotCheckLiteral(@NotNull JSLiteralExpression element) {
      // Unquoted literals such as numbers are skipped. A quoted literal shorter than 3 characters
      // holds only its two quotes, so empty strings are skipped too. The method is protected so
      // subclasses can widen the rule.
      return !element.isQuotedLiteral() || element.getTextLength() < 3;
    }
  }

  private static PsiElement nameIdentifier(@NotNull JSNamedElement element) {
    com.intellij.lang.ASTNode node = element.findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  private static class MyPropertyTokenizer extends Tokenizer<JSNamedElement> {
    @Override
    public void tokenize(@NotNull JSNamedElement element, @NotNull TokenConsumer consumer) {
      PsiElement node = element.getNameIdentifier();

      if (node != null) {
        // Offset 1 assumes the identifier starts with a quote. For 'userName' the value userName
        // is checked starting just after the opening quote, and true allows a rename fix.
        String value = StringUtil.unquoteString(node.getText());
        consumer.consumeToken(node, value, true, 1, TextRange.allOf(value), IdentifierSplitter.getInstance());
      }
    }
  }

  private static class MyAttributeValueTokenizer extends Tokenizer<JSNamedElement> {
    @Override
    public void tokenize(@NotNull JSNamedElement property, @NotNull TokenConsumer consumer) {
      PsiElement node = nameIdentifier(property);

      if (node != null) {
        // The whole quoted name identifier is handed to the plain text splitter, quotes included.
        consumer.consumeToken(node, true, TextSplitter.getInstance());
      }
    }
  }

  private static class MyDescriptionTokenizer extends Tokenizer<PsiElement> {
    @Override
    public void tokenize(@NotNull PsiElement element, @NotNull TokenConsumer consumer) {
      // The whole description token is split as comment text.
      consumer.consumeToken(element, CommentSplitter.getInstance());
    }
  }

}
