/*
 * Checks the copy-paste post-processor for ES6 imports as the plugin registers it. Pasted content
 * hands back the import data stored at copy, imported elements work as map keys, and the context
 * check keeps imports out of comments and literals. Clipboard content is built in the test and PSI
 * elements come from TestElements.
 */
package com.intellij.lang.ecmascript6.editor;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ecmascript6.editor.ES6CopyPasteProcessor.ES6ImportsTransferableData;
import com.intellij.lang.ecmascript6.editor.ES6CopyPasteProcessor.ImportedElement;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil.CreateImportExportInfo;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil.ImportExportType;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class EditingES6CopyPasteProcessorTest {
  /**
   * Picks the first ES6CopyPasteProcessor among the registered copyPastePostProcessor extensions;
   * orElseThrow fails the test if none is registered.
   */
  private static ES6CopyPasteProcessor registered() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return registry.getExtensions("com.intellij.copyPastePostProcessor").stream().map(registry::getInstance)
      .filter(ES6CopyPasteProcessor.class::isInstance).map(ES6CopyPasteProcessor.class::cast).findFirst().orElseThrow();
  }

  /** Clipboard content offering one flavor with the given data. */
  private static Transferable content(DataFlavor flavor, Object data) {
    // getTransferData hands back the same data whatever flavor is asked for; only
    // isDataFlavorSupported tells flavors apart.
    return new Transferable() {
      public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{flavor}; }
      public boolean isDataFlavorSupported(DataFlavor f) { return flavor.equals(f); }
      public Object getTransferData(DataFlavor f) { return data; }
    };
  }

  @Test
  void pasteReadsTheImportsKeptOnCopyFromTheClipboard() {
    ES6CopyPasteProcessor processor = registered();
    ES6ImportsTransferableData data = new ES6ImportsTransferableData(new ArrayList<>());
    // The flavor is taken from the data itself, so the content offers exactly what the processor
    // looks for.
    DataFlavor flavor = data.getFlavor();

    assertEquals(List.of(data), processor.extractTransferableData(content(flavor, data)));
    // A list of data is returned entry by entry, duplicates kept.
    assertEquals(List.of(data, data), processor.extractTransferableData(content(flavor, List.of(data, data))));
    // other content carries no imports
    assertEquals(List.of(), processor.extractTransferableData(content(DataFlavor.stringFlavor, "text")));
  }

  @Test
  void referencesToOneImportCollapseIntoOneEntry() {
    Map<ImportedElement, String> elements = new HashMap<>();
    // Three puts: the second equals the first and replaces its value, and the third differs only
    // in the boolean and stays a separate key, giving 2 entries.
    elements.put(new ImportedElement("/p/a.js", new CreateImportExportInfo("foo", "bar", ImportExportType.SPECIFIER), false), "first");
    elements.put(new ImportedElement("/p/a.js", new CreateImportExportInfo("foo", "bar", ImportExportType.SPECIFIER), false), "second");
    elements.put(new ImportedElement("/p/a.js", new CreateImportExportInfo("foo", "bar", ImportExportType.SPECIFIER), true), "module");
    assertEquals(2, elements.size());
  }

  @Test
  void noImportsArePastedIntoACommentOrLiteral() {
    PsiComment comment = TestElements.of(PsiComment.class, Map.of());
    // A token whose parent is a comment.
    PsiElement token = TestElements.of(PsiElement.class, Map.of("getParent", comment));
    assertTrue(ES6CopyPasteProcessor.isStringLiteralOrCommentContext(token));

    // past the end of the file the context is the file itself, which is code
    PsiFile file = TestElements.of(PsiFile.class, Map.of());
    assertSame(file, ES6CopyPasteProcessor.getContextElementOrFile(file, 10));
    assertFalse(ES6CopyPasteProcessor.isStringLiteralOrCommentContext(file));
    // null is neither a comment nor a literal context.
    assertFalse(ES6CopyPasteProcessor.isStringLiteralOrCommentContext(null));
  }
}
