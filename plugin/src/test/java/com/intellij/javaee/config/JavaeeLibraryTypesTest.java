/*
 * Tests the Java EE downloadable library types from one table. Each type class is paired with the
 * API class it detects and the versions file it reads. One test checks that each type is
 * registered and reports exactly its detection class. One checks that the returned array is a new
 * array each time. The last checks that each versions file is on the classpath and lists at least
 * one version whose first file is a jar.
 */
package com.intellij.javaee.config;

import com.intellij.framework.library.DownloadableLibraryType;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JavaeeLibraryTypesTest {
  /**
   * Value [0] is the detection class name and [1] is the versions file name. LinkedHashMap keeps
   * the entries in the order written.
   */
  private static final Map<Class<?>, String[]> EXPECTED = new LinkedHashMap<>();
  static {
    EXPECTED.put(JmsLibraryType.class, new String[]{"javax.jms.Message", "jms.xml"});
    EXPECTED.put(JsonBindingLibraryType.class, new String[]{"javax.json.bind.JsonbBuilder", "json_binding.xml"});
    EXPECTED.put(JsonProcessingLibraryType.class, new String[]{"javax.json.Json", "json_processing.xml"});
    EXPECTED.put(ConnectorArchitectureLibraryType.class, new String[]{"javax.resource.ConnectionFactoryDefinition", "connector_architecture.xml"});
    EXPECTED.put(JavaeeSecurityLibraryType.class, new String[]{"javax.security.enterprise.identitystore.IdentityStore", "javaee_security.xml"});
    EXPECTED.put(TransactionJavaeeLibraryType.class, new String[]{"javax.transaction.Transaction", "transaction_javaee.xml"});
    EXPECTED.put(ConcurrencyUtilsForJavaeeLibraryType.class, new String[]{"javax.enterprise.concurrent.ManagedTask", "concurrency_utils.xml"});
  }

  @Test
  void everyLibraryTypeIsRegisteredAndDetectsItsApiClass() {
    List<Object> types = ExtensionPointName.create("com.intellij.library.type").getExtensionList();
    for (Map.Entry<Class<?>, String[]> entry : EXPECTED.entrySet()) {
      Object type = types.stream().filter(entry.getKey()::isInstance).findFirst()
        .orElseThrow(() -> new AssertionError(entry.getKey() + " is not registered"));
      // Exactly one detection class is expected, the one in the table.
      assertArrayEquals(new String[]{entry.getValue()[0]}, ((DownloadableLibraryType)type).getDetectionClassNames());
    }
  }

  @Test
  void detectionClassNamesAreAFreshArrayEachCall() {
    JmsLibraryType type = new JmsLibraryType();
    // Changing the returned array must not change what the next call returns.
    type.getDetectionClassNames()[0] = "changed";
    assertEquals("javax.jms.Message", type.getDetectionClassNames()[0]);
  }

  @Test
  void versionsXmlShipsWhereEachTypeReadsIt() throws Exception {
    for (Map.Entry<Class<?>, String[]> entry : EXPECTED.entrySet()) {
      // The leading slash makes this an absolute classpath lookup, under /resources/versions,
      // through each type's own class.
      URL url = entry.getKey().getResource("/resources/versions/" + entry.getValue()[1]);
      assertNotNull(url, entry.getValue()[1]);
      try (InputStream stream = url.openStream()) {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
        NodeList versions = root.getElementsByTagName("version");
        assertTrue(versions.getLength() > 0, entry.getValue()[1]);
        // Only the first version's first file element is checked, and its url must end in .jar.
        Element file = (Element)((Element)versions.item(0)).getElementsByTagName("file").item(0);
        assertTrue(file.getAttribute("url").endsWith(".jar"), entry.getValue()[1]);
      }
    }
  }
}
