/*
 * Checks the inspection's servlet-name helper through reflection, and that a file element outside
 * any module is passed over without any problem being reported.
 */
package com.intellij.spring.ws.inspections.configuration;

import com.intellij.spring.model.xml.beans.Beans;
import com.intellij.util.xml.DomFileElement;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.*;

class SpringWebServicesConfigurationsInspectionTest {
  /**
   * getServletName is private and static, so it is reached by reflection and invoked with a null
   * target.
   */
  private static String servletName(String fileName) throws Exception {
    Method method = SpringWebServicesConfigurationsInspection.class.getDeclaredMethod("getServletName", String.class);
    method.setAccessible(true);
    return (String)method.invoke(null, fileName);
  }

  @Test
  void servletNameComesFromTheContextFileName() throws Exception {
    assertEquals("ws", servletName("ws-servlet.xml"));
    // The name is cut at the first "-servlet.xml": "a-servlet.xml-servlet.xml" gives "a",
    // "-servlet.xml" gives the empty string, and a name without the suffix gives null.
    assertEquals("a", servletName("a-servlet.xml-servlet.xml"));
    assertEquals("", servletName("-servlet.xml"));
    assertNull(servletName("beans.xml"));
  }

  @Test
  void fileOutsideAModuleIsNotChecked() {
    DomFileElement<Beans> file = new DomFileElement<>() {
      @Override
      public com.intellij.psi.xml.XmlFile getFile() {
        throw new AssertionError("not reached");
      }

      @Override
      public Beans getRootElement() {
        throw new AssertionError("not reached");
      }
    };
    // Both accessors and the holder throw, so the test passes only if nothing is reported and
    // neither accessor is called.
    new SpringWebServicesConfigurationsInspection().checkFileElement(file, (element, severity, message, fixes) -> {
      throw new AssertionError("no problem expected");
    });
  }
}
