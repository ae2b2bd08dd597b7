/*
 * A per-project component that sets up JavaScript support once the JavaScript file type is
 * registered. JS_FILE_TYPE is static and shared by every instance. initJSSupport looks it up among
 * the registered file types and, on finding it, runs a one-time application-level setup. That
 * setup lets the HTML and XML highlighters colour embedded JavaScript tokens and tells the
 * JavaScript highlighter which XML tokens are markup. projectOpened also registers a JavaScript
 * documentation provider for scripts in HTML, but only when the file type is known.
 * initJSTestSupport sets the file type directly and runs the same setup.
 */
package com.intellij.javascript;

import com.intellij.ide.highlighter.HtmlFileHighlighter;
import com.intellij.ide.highlighter.XmlFileHighlighter;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.documentation.JSDocumentationProvider;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.xml.util.documentation.HtmlDocumentationProvider;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSSupportLoader implements ProjectComponent {

  /**
   * Null until a registered JavaScript file type is found or test support sets it; being static,
   * it is shared by all projects.
   */
  private static LanguageFileType JS_FILE_TYPE;

  private final Project myProject;

  public JSSupportLoader(Project project) {
    myProject = project;
  }

  public void projectOpened() {
    // initComponent already called this; the call does nothing when the type is set and retries
    // the search when it is not.
    initJSSupport();
    // Without a JavaScript file type no documentation provider is registered.
    if (JS_FILE_TYPE == null) return;
    // A new provider is created each time a project opens.
    JSDocumentationProvider jsDocumentationProvider = new JSDocumentationProvider();
    HtmlDocumentationProvider.registerScriptDocumentationProvider(jsDocumentationProvider);
  }

  public void projectClosed() {
  }

  private static void initJSSupport() {
    // Once the field is set, later calls from any project skip the search and the setup.
    if (JS_FILE_TYPE == null) {
      final FileType[] fileTypes = FileTypeManager.getInstance().getRegisteredFileTypes();
      for (final FileType fileType: fileTypes) {
        if (fileType instanceof JavaScriptFileType) {
          JS_FILE_TYPE = (LanguageFileType)fileType; 
          doApplicationLevelInitialization();
          // Stops at the first JavaScript file type, so setup runs once per lookup.
          break;
        }
      }
    }
  }
  public static void initJSTestSupport() {
    // Skips the registry search, and the setup runs again on each call.
    JS_FILE_TYPE = JavaScriptFileType.INSTANCE;
    doApplicationLevelInitialization();
  }

  private static void doApplicationLevelInitialization() {
    // The highlighter is asked for with no project and no file.
    SyntaxHighlighter highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(JS_FILE_TYPE, null, null);

    // If the factory returns some other highlighter, no token attributes or markup are registered.
    if (highlighter instanceof JSHighlighter) {
      final JSHighlighter jsHighlighter = (JSHighlighter)highlighter;
      final Map<IElementType, TextAttributesKey> keys1 = jsHighlighter.getKeys1();
      final Map<IElementType, TextAttributesKey> keys2 = jsHighlighter.getKeys2();

      // The HTML and XML highlighters both get the same two maps.
      HtmlFileHighlighter.registerEmbeddedTokenAttributes(keys1, keys2);
      XmlFileHighlighter.registerEmbeddedTokenAttributes(keys1, keys2);
      // XML tokens the JavaScript highlighter is told are markup.
      final IElementType[] markupElements = {
        XmlTokenType.XML_START_TAG_START,
        XmlTokenType.XML_END_TAG_START,
        XmlTokenType.XML_TAG_END,
        XmlTokenType.XML_EMPTY_ELEMENT_END,
        XmlTokenType.TAG_WHITE_SPACE,
        XmlTokenType.XML_TAG_NAME,
        XmlTokenType.XML_NAME,
        XmlTokenType.XML_ENTITY_REF_TOKEN,
        XmlTokenType.XML_CHAR_ENTITY_REF,
        XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN,
        XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER,
        XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER,
        XmlTokenType.XML_EQ,
      };
      // TAG_WHITE_SPACE appears in both this array and the markup array.
      final IElementType[] strElements = {
        XmlTokenType.XML_DATA_CHARACTERS,
        XmlTokenType.XML_REAL_WHITE_SPACE,
        XmlTokenType.TAG_WHITE_SPACE,
      };

      JSHighlighter.registerHtmlMarkup(markupElements, strElements);
    }
  }

  @NotNull
  public String getComponentName() {
    return "JavaScript";
  }

  public void initComponent() {
    // Runs the lookup at component start, so the file type may already be set by projectOpened.
    initJSSupport();
  }

  public void disposeComponent() {
  }

  public static LanguageFileType getJsFileType() {
    // Null when no JavaScript file type has been found and test support was not set up.
    return JS_FILE_TYPE;
  }

  public static JSSupportLoader getInstance(Project project) {
    return project.getComponent(JSSupportLoader.class);
  }
}
