/*
 * Checks how the JavaScript library roots descriptor presents each root type, which root types it
 * lists and what its attach dialog accepts. Release files are class roots and debug files are
 * source roots.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.ui.OrderRootTypePresentation;
import com.intellij.testFramework.LightVirtualFile;
import icons.JavaScriptLanguageIcons;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CoreJSLibraryRootsComponentDescriptorTest {
  private final JSLibraryRootsComponentDescriptor descriptor = new JSLibraryRootsComponentDescriptor();

  @Test
  void releaseFilesAreTheClassesRootsAndDebugFilesTheSources() {
    OrderRootTypePresentation classes = descriptor.getRootTypePresentation(OrderRootType.CLASSES);
    assertEquals("Release", classes.getNodeText());
    assertSame(JavaScriptLanguageIcons.Library.JsCompact, classes.getIcon());
    OrderRootTypePresentation sources = descriptor.getRootTypePresentation(OrderRootType.SOURCES);
    assertEquals("Debug", sources.getNodeText());
    assertSame(JavaScriptLanguageIcons.Library.JsSource, sources.getIcon());
    assertEquals("Documentation", descriptor.getRootTypePresentation(OrderRootType.DOCUMENTATION).getNodeText());
    // A root type the descriptor does not know yields null rather than a default presentation.
    assertNull(descriptor.getRootTypePresentation(new OrderRootType("OTHER") { }));
    // The editor's own root types come first, then the JavaScript library kind's.
    List<OrderRootType> types = Arrays.asList(descriptor.getRootTypes());
    assertEquals(List.of(OrderRootType.CLASSES, OrderRootType.SOURCES), types.subList(0, 2));
    // Everything after the first two entries must equal the library kind's additional root types,
    // in the same order.
    assertEquals(Arrays.asList(JSLibraryKind.INSTANCE.getAdditionalRootTypes()), types.subList(2, types.size()));
  }

  @Test
  void theAttachChooserOffersOnlyScriptFiles() {
    FileChooserDescriptor chooser = descriptor.createAttachFilesChooserDescriptor("lib");
    // A .js file is selectable; a .css file is neither selectable nor shown, with false passed as
    // the show-hidden-files flag.
    assertTrue(chooser.isFileSelectable(new LightVirtualFile("jquery.js")));
    assertFalse(chooser.isFileSelectable(new LightVirtualFile("style.css")));
    assertFalse(chooser.isFileVisible(new LightVirtualFile("style.css"), false));
  }
}
