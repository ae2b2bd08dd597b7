/*
 * Completes JSDoc tag names typed after an '@'. The element text is cut at the caret, and the code
 * scans back over identifier characters. If the character before them is '@', it offers either the
 * ActionScript tag list or the merged JSDoc and Closure set. Each tag is inserted with the default
 * JavaScript insert handler.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class JSDocTagsCompletionProvider extends CompletionProvider<CompletionParameters> {
  /**
   * Tags offered when the dialect detector reports ActionScript.
   */
  private static final List<String> asdocTags = Arrays.asList("copy",
                                                              "default",
                                                              "eventType",
                                                              "example",
                                                              "exampleText",
                                                              "includeExample",
                                                              "inheritDoc",
                                                              "internal",
                                                              "param",
                                                              "private",
                                                              "return",
                                                              "see",
                                                              "since",
                                                              "throws",
                                                              "module",
                                                              "final", "title", "config", "global");
  /**
   * "mixes" and "mixin" appear twice here; the duplicates collapse when the list is merged into
   * jsTags.
   */
  private static final List<String> jsdocTags = Arrays.asList(
    "abstract",
    "access",
    "alias",
    "augments",
    "author",
    "borrows",
    "callback",
    "cfg",
    "class",
    "classdesc",
    "constant",
    "constructor",
    "constructs",
    "copyright",
    "default",
    "deprecated",
    "desc",
    "description",
    "enum",
    "event",
    "example",
    "exports",
    "extends",
    "external",
    "field",
    "fieldOf",
    "file",
    "fileOverview",
    "fires",
    "function",
    "global",
    "ignore",
    "inner",
    "instance",
    "kind",
    "lends",
    "licence",
    "link",
    "member",
    "memberOf",
    "method",
    "methodOf",
    "mixes",
    "mixin",
    "module",
    "name",
    "namespace",
    "param",
    "private",
    "property",
    "protected",
    "public",
    "readonly",
    "requires",
    "returns",
    "see",
    "since",
    "static",
    "summary",
    "this",
    "throws",
    "todo",
    "tutorial",
    "type",
    "typedef",
    "variation",
    "version",
    "mixes",
    "mixin"
  );
  /**
   * Closure Compiler tags, merged with the JSDoc list for plain JavaScript.
   */
  private static final List<String> closureTags = Arrays.asList(
    "author",
    "code",
    "const",
    "constructor",
    "define",
    "deprecated",
    "enum",
    "export",
    "extends",
    "externs",
    "fileoverview",
    "implements",
    "inheritDoc",
    "interface",
    "lends",
    "license",
    "preserve",
    "noalias",
    "nosideeffects",
    "override",
    "param",
    "private",
    "protected",
    "return",
    "see",
    "supported",
    "suppress",
    "template",
    "this",
    "type",
    "typedef"
  );
  /**
   * Merging into a hash set offers names found in both lists, such as "param" or "author", only
   * once, but iteration order is not the list order.
   */
  private static final Collection<String> jsTags = new THashSet<String>(ContainerUtil.concat(jsdocTags, closureTags));

  @Override
  protected void addCompletions(@NotNull final CompletionParameters parameters, final ProcessingContext context, @NotNull final CompletionResultSet result) {
    final PsiElement docTagName = parameters.getPosition();
    final String text = docTagName.getText();
    // The caret offset minus the element start is the caret position inside the element text, e.g.
    // an element at 100 with the caret at 104 keeps its first four characters.
    final int index = parameters.getOffset() - docTagName.getTextOffset();
    final String s = text.substring(0, index);

    // For s = "@par", i steps back over 'r', 'a', 'p' and stops at index 0 on '@', so tags are
    // offered; for s = "par", i reaches -1 and nothing is added.
    int i = s.length() - 1;
    while (i >= 0 && Character.isJavaIdentifierPart(s.charAt(i))) i--;
    if (i >= 0 && s.charAt(i) == '@') { 
      Collection<String> variants = DialectDetector.isActionScript(docTagName) ? asdocTags : jsTags;

      // Every tag in the chosen collection is added; narrowing by the typed prefix is left to the
      // result set's prefix matcher.
      for (String variant : variants) {
        result.addElement(LookupElementBuilder.create(variant).withInsertHandler(JSInsertHandler.DEFAULT));
      }
    }

  }
}
