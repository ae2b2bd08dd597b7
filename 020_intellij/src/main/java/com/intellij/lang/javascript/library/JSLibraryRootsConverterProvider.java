/*
 * Converts JavaScript libraries whose files sit under SOURCES roots so that those URLs move to
 * CLASSES roots and are also recorded as source file URLs in the library properties. Project-level
 * libraries are rewritten as raw XML elements by the processor from
 * createProjectLibrariesConverter. Application-wide libraries are changed through the library
 * model API in preProcessingFinished. Both paths use the same rule for what needs converting: the
 * library kind is JS and it has at least one SOURCES root.
 */
package com.intellij.lang.javascript.library;

import com.intellij.conversion.CannotConvertException;
import com.intellij.conversion.ConversionContext;
import com.intellij.conversion.ConversionProcessor;
import com.intellij.conversion.ConverterProvider;
import com.intellij.conversion.ProjectConverter;
import com.intellij.conversion.ProjectLibrariesSettings;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.impl.libraries.LibraryEx;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar;
import com.intellij.openapi.util.Condition;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.ScriptingLibraryProperties;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLibraryRootsConverterProvider extends ConverterProvider {

  public JSLibraryRootsConverterProvider() {
    super("js-libraries-roots");
  }

  @Override
  @NotNull
  public String getConversionDescription() {
    return JSBundle.message("libraries.roots.converter.description");
  }

  @NotNull
  @Override
  public ProjectConverter createConverter(@NotNull ConversionContext context) {
    return new MyConverter(context);
  }

  /**
   * Holds the conversion context from createConverter, though none of the methods shown here read
   * it.
   */
  private static class MyConverter extends ProjectConverter {
    private final ConversionContext myContext;

    public MyConverter(ConversionContext context) {
      myContext = context;
    }

    @Override
    @Nullable
    public ConversionProcessor<ProjectLibrariesSettings> createProjectLibrariesConverter() {
      return new ConversionProcessor<ProjectLibrariesSettings>() {
        @Override
        public boolean isConversionNeeded(ProjectLibrariesSettings projectLibrariesSettings) {
          for (Element libElement : projectLibrariesSettings.getProjectLibraries()) {
            if (!getJsSourceRootsUrls(libElement).isEmpty()) {
              return true;
            }
          }
          if (!getGlobalLibsToConvert().isEmpty()) {
            return true;
          }
          return false;
        }

        @Override
        public void process(ProjectLibrariesSettings projectLibrariesSettings) throws CannotConvertException {
          // Only libraries of the JS kind that have a SOURCES element are touched. Other library
          // types keep their roots unchanged.
          for (Element libElement : projectLibrariesSettings.getProjectLibraries()) {
            String type = libElement.getAttributeValue("type");
            if (JSLibraryKind.INSTANCE.getKindId().equals(type) && libElement.getChild(OrderRootType.SOURCES.name()) != null) {
              processLibrary(libElement);
            }
          }
        }
      };
    }

    /**
     * Returns an empty list for libraries of other kinds and for JS libraries with no SOURCES
     * element, so callers can treat "nothing to convert" as isEmpty.
     */
    private static List<String> getJsSourceRootsUrls(Element libElement) {
      final String type = libElement.getAttributeValue("type");
      if (!JSLibraryKind.INSTANCE.getKindId().equals(type)) {
        return Collections.emptyList(); // not JS
      }
      Element child = libElement.getChild(OrderRootType.SOURCES.name());
      if (child == null) return Collections.emptyList();
      List<Element> children = child.getChildren("root");
      return ContainerUtil.map(children, new Function<Element, String>() {
        @Override
        public String fun(Element element) {
          return element.getAttributeValue("url");
        }
      });
    }

    /**
     * Rewrites one JS library element in place, creating properties and sourceFilesUrls when
     * absent. For example, SOURCES holding root url="X" becomes an item url="X" under
     * properties/sourceFilesUrls plus a copy of that root under CLASSES, and SOURCES is then left
     * empty.
     */
    private static void processLibrary(Element libElement) {
      Element sourcesElement = libElement.getChild(OrderRootType.SOURCES.name());
      List<Element> sourceRoots = sourcesElement.getChildren("root");

      Element classesElement = libElement.getChild(OrderRootType.CLASSES.name());

      Element propertiesElement = libElement.getChild("properties");
      if (propertiesElement == null) {
        propertiesElement = new Element("properties");
        libElement.addContent(propertiesElement);
      }
      Element sourceFilesUrlsElement = propertiesElement.getChild("sourceFilesUrls");
      if (sourceFilesUrlsElement == null) {
        sourceFilesUrlsElement = new Element("sourceFilesUrls");
        propertiesElement.addContent(sourceFilesUrlsElement);
      }

      // Each source root yields one new item, and existing items are not checked, so running this
      // twice on the same XML would duplicate entries.
      for (Element sourceRootElement : sourceRoots) {
        Element urlElement = new Element("item");
        urlElement.setAttribute("url", sourceRootElement.getAttributeValue("url"));
        sourceFilesUrlsElement.addContent(urlElement);
        // The root is cloned because a JDOM element can have only one parent, and the original is
        // still attached to SOURCES at this point.
        classesElement.addContent((Element)sourceRootElement.clone());
      }
      // Clearing SOURCES only after the loop keeps the sourceRoots list stable while it is
      // iterated.
      sourcesElement.removeContent();
    }

    /**
     * Global libraries live outside the project files, so they are converted here through the
     * library model rather than through the XML processor.
     */
    @Override
    public void preProcessingFinished() throws CannotConvertException {
      final Collection<Library> librariesToConvert = getGlobalLibsToConvert();
      if (!librariesToConvert.isEmpty()) {
        // Library model changes must happen inside a write action.
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            for (Library library : librariesToConvert) {
              LibraryEx.ModifiableModelEx mm = (LibraryEx.ModifiableModelEx)library.getModifiableModel();
              ScriptingLibraryProperties properties = (ScriptingLibraryProperties)mm.getProperties();
              // Libraries with no properties yet get a fresh ScriptingLibraryProperties so that
              // the URLs below have somewhere to go.
              if (properties == null) {
                mm.setProperties(properties = new ScriptingLibraryProperties());
              }
              for (String url : mm.getUrls(OrderRootType.SOURCES)) {
                Collection<String> sourceFilesUrls = properties.getSourceFilesUrls();
                // The contains check avoids recording the same URL twice if it is already listed
                // as a source file URL.
                if (!sourceFilesUrls.contains(url)) {
                  sourceFilesUrls.add(url);
                }
                mm.removeRoot(url, OrderRootType.SOURCES);
                mm.addRoot(url, OrderRootType.CLASSES);
              }
              // Changes made through the modifiable model take effect only on commit, once per
              // library.
              mm.commit();
            }
          }
        });
      }
    }

    /**
     * Scans the application-level library table, keeping JS-kind libraries that have at least one
     * SOURCES URL.
     */
    private static Collection<Library> getGlobalLibsToConvert() {
      LibraryTable libraryTable = LibraryTablesRegistrar.getInstance().getLibraryTable();
      return ContainerUtil.filter(libraryTable.getLibraries(), new Condition<Library>() {
        @Override
        public boolean value(Library library) {
          if (!JSLibraryKind.INSTANCE.equals(((LibraryEx)library).getKind())) {
            return false;
          }
          return library.getUrls(OrderRootType.SOURCES).length > 0;
        }
      });
    }
  }
}
