/*
 * Builds file view providers for a file named a.js through the view provider factory registered
 * for JavaScript, and reads back the base language each provider chose. The virtual file serves
 * the given text as UTF-8 bytes. Both the requested language and a "// @flow" comment placed
 * before any code decide the result. Plain JavaScript becomes ECMAScript 6, a Flow comment ahead
 * of the code turns it into Flow, and another requested dialect is kept.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.dialects.ECMA6LanguageDialect;
import com.intellij.lang.javascript.dialects.FlowJSLanguageDialect;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProviderFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/** The language a JavaScript file's view is built in: plain JavaScript is read as ECMAScript 6, and as Flow under a Flow comment. */
class CoreJsFileViewTest {
  /**
   * The factory registered for the JavaScript language under the view provider extension point.
   */
  private final FileViewProviderFactory factory =
    new LanguageExtension<FileViewProviderFactory>("com.intellij.lang.fileViewProviderFactory").forLanguage(JavascriptLanguage.INSTANCE);
  private final PsiManager manager = PsiManager.getInstance(ProjectManager.getInstance().getDefaultProject());

  private static VirtualFile file(String text) {
    // Overrides only the name, the path and the contents, which are what these tests feed the
    // factory.
    return new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return "a.js";
      }

      @Override
      public @NotNull String getPath() {
        return "/a.js";
      }

      @Override
      public byte @NotNull [] contentsToByteArray() {
        // The text is read as UTF-8 bytes, so the factory sees the same characters the test wrote.
        return text.getBytes(StandardCharsets.UTF_8);
      }
    };
  }

  private Language viewLanguage(String text, Language language) {
    // The provider is cast to a single-root provider, whose base language is the one language
    // chosen for the file.
    return ((SingleRootFileViewProvider)factory.createFileViewProvider(file(text), language, manager, true)).getBaseLanguage();
  }

  @Test
  void plainJavaScriptIsReadAsEcmaScript6() {
    assertSame(ECMA6LanguageDialect.INSTANCE, viewLanguage("var a = 1;", JavascriptLanguage.INSTANCE));
  }

  @Test
  void aFlowCommentBeforeTheCodeMakesItFlow() {
    // A block comment before the Flow comment still counts as being ahead of the code. In the next
    // case the same comment comes after code on the line, so the file stays ECMAScript 6.
    assertSame(FlowJSLanguageDialect.INSTANCE, viewLanguage("/* header */\n// @flow\nvar a = 1;", JavascriptLanguage.INSTANCE));
    assertSame(ECMA6LanguageDialect.INSTANCE, viewLanguage("var a = 1; // @flow", JavascriptLanguage.INSTANCE));
  }

  @Test
  void anotherDialectStaysEvenUnderAFlowComment() {
    // The JSX Harmony dialect is requested directly and kept, even though the text opens with a
    // Flow comment.
    assertSame(JavaScriptSupportLoader.JSX_HARMONY, viewLanguage("// @flow\n", JavaScriptSupportLoader.JSX_HARMONY));
  }
}
