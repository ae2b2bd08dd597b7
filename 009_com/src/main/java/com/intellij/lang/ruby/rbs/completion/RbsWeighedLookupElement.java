/*
 * Decorates completion items with the data their ordering needs: a scope category, a count of name
 * components and an alias flag, all fixed at construction and exposed through getters. Besides
 * wrapping qualified-name items, it builds keyword and type-variable items itself. Both kinds are
 * bold, have one component and are not aliases; they differ only in scope and insert behaviour.
 */
package com.intellij.lang.ruby.rbs.completion;

import com.intellij.codeInsight.completion.AddSpaceInsertHandler;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.lang.ruby.rbs.model.RbsTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.util.RbsKeywords;
import com.intellij.util.containers.ContainerUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class RbsWeighedLookupElement extends LookupElementDecorator<LookupElement> {
  /**
   * Keywords that get a trailing space when inserted: declaration, interface-member,
   * class-or-module-only and variance keywords plus "unchecked". The lists are merged once into a
   * hash set for lookups in fromKeyword.
   */
  @NotNull private static final Set<String> KEYWORDS_WITH_SPACE_AFTER = new HashSet<>(ContainerUtil.concat(
    RbsKeywords.DECLARATIONS,
    RbsKeywords.INTERFACE_MEMBERS,
    RbsKeywords.CLASS_OR_MODULE_ONLY_MEMBERS,
    RbsKeywords.VARIANCE,
    List.of("unchecked")
  ));

  @NotNull private final RbsCompletionScope myScope;
  private final int myNumberOfComponents;
  private final boolean myIsTypeAlias;

  RbsWeighedLookupElement(@NotNull LookupElement delegate,
                          @NotNull RbsCompletionScope scope,
                          int numberOfComponents,
                          boolean isTypeAlias) {
    super(delegate);
    myScope = scope;
    myNumberOfComponents = numberOfComponents;
    myIsTypeAlias = isTypeAlias;
  }

  @NotNull
  RbsCompletionScope getScope() {
    return myScope;
  }

  int getNumberOfComponents() {
    return myNumberOfComponents;
  }

  boolean isTypeAlias() {
    return myIsTypeAlias;
  }

  static @NotNull RbsWeighedLookupElement fromKeyword(@NotNull String keyword) {
    LookupElementBuilder lookupElement = LookupElementBuilder.create(keyword).bold();
    if (KEYWORDS_WITH_SPACE_AFTER.contains(keyword)) {
      lookupElement = lookupElement.withInsertHandler(AddSpaceInsertHandler.INSTANCE);
    }
    // If "singleton" were also in the space set, this later withInsertHandler call would override
    // the space handler. The handler adds parentheses with the caret inside and commits the
    // document so the PSI sees them. It then reopens completion to offer a type name.
    if (keyword.equals("singleton")) {
      lookupElement = lookupElement.withInsertHandler((context, item) -> {
        ParenthesesInsertHandler.WITH_PARAMETERS.handleInsert(context, item);
        context.commitDocument();
        RbsQualifiedNameLookupElement.AUTO_POPUP.handleInsert(context, item);
      });
    }
    // A keyword counts as a single name component and is never a type alias.
    return new RbsWeighedLookupElement(lookupElement, RbsCompletionScope.KEYWORD, 1, false);
  }

  static @NotNull RbsWeighedLookupElement fromTypeVariable(@NotNull RbsTypeVariableSymbol symbol) {
    // Type variables are offered by their plain name, with no qualifier or type text.
    var delegate = LookupElementBuilder.create(symbol.getName())
      .bold()
      .withIcon(symbol.getPresentation().icon());
    return new RbsWeighedLookupElement(delegate, RbsCompletionScope.TYPE_VARIABLE, 1, false);
  }
}
