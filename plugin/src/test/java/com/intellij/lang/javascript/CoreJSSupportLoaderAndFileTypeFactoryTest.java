/*
 * Covers the JavaScript file type factory, the JSSupportLoader project component and
 * JSHighlighter. Building the factory fails a licence check. The support loader is registered as a
 * project component; once it has been initialised and opened for the default project, it reports
 * the JavaScript file type. The JavaScript highlighter then gives XML tag names and data
 * characters its markup and string colours.
 */
package com.intellij.lang.javascript;

import org.junit.jupiter.api.BeforeAll;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.javascript.JSSupportLoader;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.ultimate.UltimateVerifier;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every test here needs the JavaScript file types, so they are registered before the first one
 * runs.
 */
class CoreJSSupportLoaderAndFileTypeFactoryTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  @Test
  void theFileTypeFactoryIsCreatedOnlyBehindTheLicenceVerifier() {
    // The stand-in host holds no licence: the factory's own verification refuses it.
    assertThrows(IllegalStateException.class, () -> new JSFileTypeFactory(new UltimateVerifier()));
  }

  @Test
  void theSupportLoaderFindsTheJavaScriptFileTypeAndLendsItsStylesToEmbeddedMarkup() {
    // The registry must hold a projectComponent entry under JSSupportLoader's class name; the
    // loader is fetched from the project only after that check.
    assertTrue(PluginDescriptorRegistry.getInstance().getRegistrations().stream()
                 .anyMatch(r -> r.kind.equals("projectComponent") && r.name.equals(JSSupportLoader.class.getName())));
    Project project = ProjectManager.getInstance().getDefaultProject();
    JSSupportLoader loader = JSSupportLoader.getInstance(project);
    // Initialisation and project opening are called in the order the host uses, before the file
    // type is read back.
    loader.initComponent();
    loader.projectOpened();
    assertSame(JavaScriptFileType.INSTANCE, JSSupportLoader.getJsFileType());
    JSHighlighter highlighter = new JSHighlighter(JavascriptLanguage.DIALECT_OPTION_HOLDER);
    // Tag names in embedded markup take the JavaScript markup colour, and XML data characters take
    // the string colour.
    assertArrayEquals(new Object[]{JSHighlighter.JS_MARKUP}, highlighter.getTokenHighlights(XmlTokenType.XML_TAG_NAME));
    assertArrayEquals(new Object[]{JSHighlighter.JS_STRING}, highlighter.getTokenHighlights(XmlTokenType.XML_DATA_CHARACTERS));
  }
}
