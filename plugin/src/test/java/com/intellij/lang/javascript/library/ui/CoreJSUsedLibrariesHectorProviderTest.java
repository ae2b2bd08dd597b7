/*
 * Checks the hector panel provider that lists the libraries in scope for a file. The provider is
 * found among the registered hector component providers and is given minimal PSI files that wrap
 * light virtual files. It must return a panel only for the JavaScript file.
 */
package com.intellij.lang.javascript.library.ui;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.openapi.editor.HectorComponentPanel;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.HyperlinkLabel;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import javax.swing.JComponent;

import static org.junit.jupiter.api.Assertions.*;

class CoreJSUsedLibrariesHectorProviderTest {
  private static JSUsedLibrariesHectorProvider provider() {
    // Throws NoSuchElementException when no registered provider has this type.
    return ExtensionPointName.<Object>create("com.intellij.hectorComponentProvider").getExtensionList().stream()
      .filter(JSUsedLibrariesHectorProvider.class::isInstance).map(JSUsedLibrariesHectorProvider.class::cast)
      .findFirst().orElseThrow();
  }

  /**
   * Both PSI files report Language.ANY, so only the wrapped virtual file and its file type tell
   * them apart.
   */
  private static PsiFile psi(VirtualFile file) {
    return new PsiFile() {
      @Override
      public @NotNull Language getLanguage() {
        return Language.ANY;
      }

      @Override
      public VirtualFile getVirtualFile() {
        return file;
      }
    };
  }

  @Test
  void onlyJavaScriptFilesGetAReadOnlyPanelThatSaysWhenNoLibraryIsInScope() {
    JSUsedLibrariesHectorProvider provider = provider();
    assertNull(provider.createConfigurable(psi(new LightVirtualFile("notes.txt", PlainTextFileType.INSTANCE, "a"))));

    HectorComponentPanel panel = provider.createConfigurable(psi(new LightVirtualFile("app.js", JavaScriptFileType.INSTANCE, "var a;")));
    assertNotNull(panel);
    // The panel is read-only, so a new panel reports no modification.
    assertFalse(panel.isModified());
    JComponent component = panel.createComponent();
    assertNotNull(component);
    // No library is mapped in the project, so the one link says so.
    assertEquals(1, component.getComponentCount());
    assertEquals("No libraries in scope", ((HyperlinkLabel)component.getComponent(0)).getText());
  }
}
