/*
 * Checks the converter that moves the SOURCES roots of javaScript-typed library elements into
 * CLASSES and records the moved URLs under properties/sourceFilesUrls. Each test builds library
 * XML with JDOM and wraps the list as project library settings through a lambda. It usually asks
 * isConversionNeeded before process, then inspects the changed elements in place.
 */
package com.intellij.lang.javascript.library;

import com.intellij.conversion.ConversionContext;
import com.intellij.conversion.ConversionProcessor;
import com.intellij.conversion.ProjectLibrariesSettings;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The project converter that turns the source roots of old JavaScript libraries into class roots. */
class CoreJSLibraryRootsConverterProviderTest {
  private static ConversionProcessor<ProjectLibrariesSettings> librariesConverter() {
    // An empty ConversionContext is enough for the project-libraries converter; assertNotNull
    // stops the test early if the provider returns none.
    ConversionProcessor<ProjectLibrariesSettings> processor =
      new JSLibraryRootsConverterProvider().createConverter(new ConversionContext() {}).createProjectLibrariesConverter();
    assertNotNull(processor);
    return processor;
  }

  /**
   * Builds a library element with a SOURCES child holding one root per URL and an empty CLASSES
   * child; a null type leaves the type attribute out.
   */
  private static Element library(String type, String... sourceUrls) {
    Element library = new Element("library");
    if (type != null) library.setAttribute("type", type);
    Element sources = new Element("SOURCES");
    for (String url : sourceUrls) {
      sources.addContent(new Element("root").setAttribute("url", url));
    }
    library.addContent(sources);
    library.addContent(new Element("CLASSES"));
    return library;
  }

  private static List<String> urls(Element parent, String child) {
    List<String> result = new ArrayList<>();
    // Children are iterated as Object, so each one is cast; URLs come back in document order, so
    // the assertions also check order.
    for (Object element : parent.getChildren(child)) {
      result.add(((Element)element).getAttributeValue("url"));
    }
    return result;
  }

  @Test
  void sourceRootsOfAJavaScriptLibraryBecomeClassRootsAndAreRecordedAsSourceFiles() {
    Element js = library("javaScript", "file://a.js", "file://lib");
    List<Element> libraries = List.of(js);
    // The settings interface is implemented by a lambda that returns the fixed list.
    ProjectLibrariesSettings settings = () -> libraries;
    ConversionProcessor<ProjectLibrariesSettings> processor = librariesConverter();

    assertTrue(processor.isConversionNeeded(settings));
    assertDoesNotThrow(() -> processor.process(settings));

    // After process, SOURCES is still present but empty, CLASSES holds both URLs in their old
    // order, and the same URLs appear as item children of properties/sourceFilesUrls.
    assertTrue(js.getChild("SOURCES").getChildren().isEmpty());
    assertEquals(List.of("file://a.js", "file://lib"), urls(js.getChild("CLASSES"), "root"));
    Element recorded = js.getChild("properties").getChild("sourceFilesUrls");
    assertEquals(List.of("file://a.js", "file://lib"), urls(recorded, "item"));
    // converted once, the library needs nothing more
    assertFalse(processor.isConversionNeeded(settings));
  }

  @Test
  void otherLibrariesAndJavaScriptLibrariesWithoutSourcesAreLeftAlone() {
    Element java = library(null, "file://src");
    // Unlike the elements built by library(), this one has no SOURCES or CLASSES child at all.
    Element jsWithoutSources = new Element("library").setAttribute("type", "javaScript");
    List<Element> libraries = List.of(java, jsWithoutSources);
    ProjectLibrariesSettings settings = () -> libraries;
    ConversionProcessor<ProjectLibrariesSettings> processor = librariesConverter();

    assertFalse(processor.isConversionNeeded(settings));
    List<Element> javaOnly = List.of(java);
    // Only the untyped library is processed: it keeps its source root, gains no class roots and
    // gets no properties element.
    assertDoesNotThrow(() -> processor.process(() -> javaOnly));
    assertEquals(List.of("file://src"), urls(java.getChild("SOURCES"), "root"));
    assertTrue(java.getChild("CLASSES").getChildren().isEmpty());
    assertNull(java.getChild("properties"));
  }

  @Test
  void aJavaScriptLibraryWithoutSourcesIsSkippedWhileAnotherIsConverted() {
    Element js = library("javaScript", "file://a.js");
    Element jsWithoutSources = new Element("library").setAttribute("type", "javaScript");
    List<Element> libraries = List.of(js, jsWithoutSources);
    ProjectLibrariesSettings settings = () -> libraries;
    ConversionProcessor<ProjectLibrariesSettings> processor = librariesConverter();

    assertTrue(processor.isConversionNeeded(settings));
    assertDoesNotThrow(() -> processor.process(settings));
    assertEquals(List.of("file://a.js"), urls(js.getChild("CLASSES"), "root"));
    // The library with no SOURCES element gets no properties, while the other library is converted
    // in the same run.
    assertNull(jsWithoutSources.getChild("properties"));
  }

  @Test
  void recordedSourceFilesAreKeptAndTheNewOnesAppended() {
    Element js = library("javaScript", "file://new.js");
    Element properties = new Element("properties");
    Element recorded = new Element("sourceFilesUrls");
    recorded.addContent(new Element("item").setAttribute("url", "file://old.js"));
    properties.addContent(recorded);
    js.addContent(properties);
    List<Element> libraries = List.of(js);

    // process runs here without isConversionNeeded being asked first.
    assertDoesNotThrow(() -> librariesConverter().process(() -> libraries));
    // The old item stays first and the new URL is appended after it, and no second properties
    // element is created.
    assertEquals(List.of("file://old.js", "file://new.js"), urls(js.getChild("properties").getChild("sourceFilesUrls"), "item"));
    assertEquals(1, js.getChildren("properties").size());
  }
}
