/*
 * Calls the Kotlin top-level functions of the find-usages utility from Java through their file
 * facade class: splitting id text into words, and the checks that refuse an element that is no
 * export specifier.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The words find-usages looks up for an exported name: runs of JavaScript word code points (letters, digits, '_' and '$'). */
class EditingFindUsagesUtilTest {
  @Test
  void wordsAreRunsOfJsWordCodePointsInTextOrder() {
    // Hyphens, spaces and quotes end a word, while '$', '_', digits and the non-ASCII 'ü' stay
    // inside one.
    assertEquals(List.of("foo", "bar$baz", "_x1", "über"), JSFindUsagesUtilKt.getWordsFromIdTable("foo-bar$baz _x1 \"über\""));
  }

  @Test
  void textWithoutWordCodePointsGivesNoWord() {
    assertEquals(List.of(), JSFindUsagesUtilKt.getWordsFromIdTable(" -+ './' "));
  }

  @Test
  void anElementThatIsNoExportSpecifierIsRefused() {
    // A dynamic proxy implements PsiElement with every call returning null, giving an element of
    // no export kind.
    PsiElement other = (PsiElement)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PsiElement.class}, (proxy, method, args) -> null);
    assertFalse(JSFindUsagesUtilKt.isExportWithString(other));
    // The boolean check answers false, but asking for the word part throws, so callers must check
    // first.
    assertThrows(IllegalStateException.class, () -> JSFindUsagesUtilKt.longestWordPartInExportString(other));
  }
}
