package com.intellij.lang.javascript;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.javascript.JSSupportLoader;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.json.JsonFileType;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CoreCoreparseTest {
  /** The file types and name matchers the registered JavaScript file type factory hands to the host. */
  private static Map<FileType, List<FileNameMatcher>> registeredByJSFileTypeFactory() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    Map<FileType, List<FileNameMatcher>> result = new LinkedHashMap<>();
    for (PluginDescriptorRegistry.Registration registration : registry.getExtensions("com.intellij.fileTypeFactory")) {
      FileTypeFactory factory = (FileTypeFactory)registry.getInstance(registration);
      if (!(factory instanceof JSFileTypeFactory)) continue;
      factory.createFileTypes((fileType, matchers) -> result.computeIfAbsent(fileType, t -> new ArrayList<>()).addAll(List.of(matchers)));
    }
    return result;
  }

  private static FileType typeOf(Map<FileType, List<FileNameMatcher>> registered, String fileName) {
    FileType found = null;
    for (Map.Entry<FileType, List<FileNameMatcher>> entry : registered.entrySet()) {
      for (FileNameMatcher matcher : entry.getValue()) {
        if (matcher.acceptsCharSequence(fileName)) {
          assertTrue(found == null || found == entry.getKey(), fileName + " claimed by two types");
          found = entry.getKey();
        }
      }
    }
    return found;
  }

  @Test
  void theFileTypeFactoryMapsTheJavaScriptDialectsFileNames() {
    Map<FileType, List<FileNameMatcher>> registered = registeredByJSFileTypeFactory();
    assertFalse(registered.isEmpty(), "JSFileTypeFactory is not registered");
    assertSame(JavaScriptSupportLoader.JAVASCRIPT, typeOf(registered, "app.js"));
    assertSame(JavaScriptSupportLoader.JAVASCRIPT, typeOf(registered, "script.AppleJS"));
    assertSame(TypeScriptFileType.INSTANCE, typeOf(registered, "main.ts"));
    assertSame(TypeScriptFileType.INSTANCE, typeOf(registered, "lib.ats"));
    assertSame(ActionScriptFileType.INSTANCE, typeOf(registered, "Main.as"));
    assertSame(ActionScriptFileType.INSTANCE, typeOf(registered, "old.js2"));
    assertSame(ActionScriptFileType.INSTANCE, typeOf(registered, "old.es"));
    assertSame(JsonFileType.INSTANCE, typeOf(registered, "app.jsb2"));
    assertSame(JsonFileType.INSTANCE, typeOf(registered, "app.jsb3"));
    assertSame(JsonFileType.INSTANCE, typeOf(registered, ".babelrc"));
    // The Flow pattern takes the whole ".js.flow" suffix; ".babelrc" is an exact name, not an extension.
    assertSame(FlowJSFileType.INSTANCE, typeOf(registered, "types.js.flow"));
    assertNull(typeOf(registered, "types.flow"));
    assertNull(typeOf(registered, "x.babelrc"));
    // Types handed over without a matcher keep their own default extension.
    assertTrue(registered.containsKey(TypeScriptJSXFileType.INSTANCE));
    assertTrue(registered.get(TypeScriptJSXFileType.INSTANCE).isEmpty());
  }

  @Test
  void theSupportLoaderFindsTheJavaScriptFileTypeAndLendsItsStylesToEmbeddedMarkup() {
    assertTrue(PluginDescriptorRegistry.getInstance().getRegistrations().stream()
                 .anyMatch(r -> r.kind.equals("projectComponent") && r.name.equals(JSSupportLoader.class.getName())));
    Project project = ProjectManager.getInstance().getDefaultProject();
    JSSupportLoader loader = JSSupportLoader.getInstance(project);
    loader.initComponent();
    loader.projectOpened();
    assertSame(JavaScriptFileType.INSTANCE, JSSupportLoader.getJsFileType());
    JSHighlighter highlighter = new JSHighlighter(JavascriptLanguage.DIALECT_OPTION_HOLDER);
    assertArrayEquals(new Object[]{JSHighlighter.JS_MARKUP}, highlighter.getTokenHighlights(XmlTokenType.XML_TAG_NAME));
    assertArrayEquals(new Object[]{JSHighlighter.JS_STRING}, highlighter.getTokenHighlights(XmlTokenType.XML_DATA_CHARACTERS));
  }
}
