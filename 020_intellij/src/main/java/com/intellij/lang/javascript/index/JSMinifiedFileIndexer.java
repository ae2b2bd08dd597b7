/*
 * Detects minified JavaScript files and, through its Factory, marks the indexer as minified while
 * a file is indexed. The Factory supplies no visitor; its only effect is calling setMinified.
 * Detection applies only to names whose extension maps to the JavaScript file type, decides by
 * ".min." or ".dev." in the name when present, and otherwise lexes the text and leaves the verdict
 * to MinifiedFilesUtil.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.MinifiedFilesUtil;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.Nullable;

public class JSMinifiedFileIndexer {
  public static class Factory extends JSFileIndexerFactory {
    @Override
    protected int getVersion() {
      // This version is combined into the JS index version by computeIndexVersion, so raising it
      // forces reindexing.
      return 1;
    }

    @Nullable
    @Override
    public JSElementVisitor createVisitor(JSNamespace topLevelNs, final JSSymbolUtil.JavaScriptSymbolProcessorEx indexer, PsiFile file) {
      if (isMinifiedFile(file.getName(), file.getViewProvider().getContents())) {
        indexer.setMinified();
      }
      // Returning null adds no extra traversal; the indexer keeps only the minified flag.
      return null;
    }
  }

  /**
   * Tokens after which minified code is not expected to carry whitespace: operators, braces,
   * brackets, parentheses, dot and semicolon.
   */
  private static final TokenSet NO_WHITESPACE_REQUIRED_AFTER =
    TokenSet.orSet(JSTokenTypes.OPERATIONS,
                   TokenSet.create(JSTokenTypes.LBRACE, JSTokenTypes.RBRACE, JSTokenTypes.LBRACKET, JSTokenTypes.RBRACKET, JSTokenTypes.LPAR,
                                   JSTokenTypes.RPAR,
                                   JSTokenTypes.DOT, JSTokenTypes.SEMICOLON));

  public static boolean isMinifiedFile(String fileName, CharSequence fileContent) {
    // The type is resolved from the extension alone, so a file's content never makes it count as
    // JavaScript.
    final FileType ft = FileTypeRegistry.getInstance().getFileTypeByExtension(FileUtilRt.getExtension(fileName));
    if (ft != JavaScriptFileType.INSTANCE) {
      return false;
    }
    // ".min." is checked first, so "app.min.dev.js" counts as minified without lexing.
    if (fileName.contains(".min.")) return true;
    if (fileName.contains(".dev.")) return false;

    final ParserDefinition def = LanguageParserDefinitions.INSTANCE.forLanguage(JavascriptLanguage.INSTANCE);
    // The lexer is created with no project argument; the suppression silences the nullability
    // warning for that call.
    @SuppressWarnings("ConstantConditions") Lexer lexer = def.createLexer(null);
    lexer.start(fileContent);

    return MinifiedFilesUtil.isMinified(lexer, def, NO_WHITESPACE_REQUIRED_AFTER);
  }

  public static boolean isMinifiedFile(VirtualFile file) {
    // Loads the file's text and applies the name-and-content check above.
    return isMinifiedFile(file.getName(), LoadTextUtil.loadText(file));
  }
}
