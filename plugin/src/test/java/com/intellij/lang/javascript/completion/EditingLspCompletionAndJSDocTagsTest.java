/*
 * Checks two completion sources: a language server item turned into a lookup element, and the
 * JSDoc tag names that JSDocTagsCompletionProvider offers for the text of a doc token. Which tags
 * are offered depends on the token's language.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.typescript.lsp.LspCompletionEntry;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;
import org.eclipse.lsp4j.CompletionItem;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Completion items from a language server, and JSDoc tag names after '@'. */
class EditingLspCompletionAndJSDocTagsTest {
  @Test
  void languageServerItemInsertsItsInsertTextOrElseItsLabel() {
    CompletionItem item = new CompletionItem("foo");
    item.setInsertText("foo()");
    item.setDetail("(): void");
    // The label foo is not the lookup string here, because the insert text takes precedence, and
    // the detail becomes the builder's type text.
    LookupElement withInsertText = new LspCompletionEntry(item).intoLookupElement();
    assertEquals("foo()", withInsertText.getLookupString());
    assertEquals("(): void", ((com.intellij.codeInsight.lookup.LookupElementBuilder)withInsertText).getTypeText());

    LspCompletionEntry labelOnly = new LspCompletionEntry(new CompletionItem("bar"));
    // With no insert text, both the name and the lookup string fall back to the label.
    assertEquals("bar", labelOnly.getName());
    assertEquals("bar", labelOnly.intoLookupElement().getLookupString());
  }

  /** The tag names offered with the caret at the end of a doc token of the text, in the language. */
  private static List<String> tagsOffered(String text, Language language) {
    // Only getText and getLanguage are given. The text decides whether tags are offered at all,
    // and the language decides which list is used.
    PsiElement token = new PsiElement() {
      @Override public String getText() { return text; }
      @Override public Language getLanguage() { return language; }
    };
    List<String> offered = new ArrayList<>();
    // The results are collected as lookup strings in the order they are added.
    new JSDocTagsCompletionProvider().addCompletions(new CompletionParameters(token, new PsiFile() { }, 1), new ProcessingContext(),
                                                     new CompletionResultSet() {
                                                       @Override public void addElement(LookupElement element) {
                                                         offered.add(element.getLookupString());
                                                       }
                                                     });
    return offered;
  }

  @Test
  void docTagsAreOfferedAfterAnAtSignWithTheDialectsOwnList() {
    List<String> js = tagsOffered("@par", JavaScriptSupportLoader.ECMA_SCRIPT_6);
    // The offered list is not narrowed to the typed prefix, since @par still brings augments.
    assertTrue(js.contains("param") && js.contains("augments"));
    assertFalse(js.contains("eventType"));
    // A bare '@' in the ECMA_SCRIPT_L4 dialect is enough to get its list, which has eventType and
    // lacks augments.
    List<String> actionScript = tagsOffered("@", JavaScriptSupportLoader.ECMA_SCRIPT_L4);
    assertTrue(actionScript.contains("eventType"));
    assertFalse(actionScript.contains("augments"));
    // no '@' before the identifier characters: no tags
    assertTrue(tagsOffered("par", JavaScriptSupportLoader.ECMA_SCRIPT_6).isEmpty());
    // A space after the identifier characters also means no tags.
    assertTrue(tagsOffered("@a b", JavaScriptSupportLoader.ECMA_SCRIPT_6).isEmpty());
  }
}
