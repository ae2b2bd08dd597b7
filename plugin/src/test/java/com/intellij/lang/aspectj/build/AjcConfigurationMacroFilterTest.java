/*
 * Checks which XML attributes the path-macro filter marks for recursive macro handling: only the
 * value attribute of the cmdLineParams option inside the AjcSettings component qualifies.
 */
package com.intellij.lang.aspectj.build;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

/** Only the ajc command-line parameters of the AjcSettings component get path macros. */
class AjcConfigurationMacroFilterTest {
  /**
   * Each option has a look-alike elsewhere: ajcPath shares the component, OtherSettings shares the
   * option name, and the last option sits directly under project.
   */
  private static final String SETTINGS =
    "<project version=\"4\">" +
    "  <component name=\"AjcSettings\">" +
    "    <option name=\"cmdLineParams\" value=\"-Xlint:ignore -inpath $PROJECT_DIR$/lib/in.jar\"/>" +
    "    <option name=\"ajcPath\" value=\"$PROJECT_DIR$/lib/aspectjtools.jar\"/>" +
    "  </component>" +
    "  <component name=\"OtherSettings\">" +
    "    <option name=\"cmdLineParams\" value=\"-g\"/>" +
    "  </component>" +
    "  <option name=\"cmdLineParams\" value=\"-g\"/>" +
    "</project>";

  @Test
  void recursesIntoTheCommandLineParametersOfAjcSettingsOnly() throws Exception {
    Element project = new SAXBuilder().build(new StringReader(SETTINGS)).getRootElement();
    // Indexes 0 and 1 follow document order, so reordering the components in SETTINGS changes
    // which one is treated as ajc.
    Element ajc = (Element)project.getChildren("component").get(0);
    Element other = (Element)project.getChildren("component").get(1);
    AjcConfigurationMacroFilter filter = new AjcConfigurationMacroFilter();

    Element params = (Element)ajc.getChildren("option").get(0);
    assertTrue(filter.recursePathMacros(params.getAttribute("value")));
    assertFalse(filter.recursePathMacros(params.getAttribute("name")), "only the value attribute");
    // ajcPath is refused although its value holds $PROJECT_DIR$, so the check goes by option name
    // and not by content.
    assertFalse(filter.recursePathMacros(((Element)ajc.getChildren("option").get(1)).getAttribute("value")), "another option");
    assertFalse(filter.recursePathMacros(((Element)other.getChildren("option").get(0)).getAttribute("value")), "another component");
    assertFalse(filter.recursePathMacros(project.getChild("option").getAttribute("value")), "not inside a component");
  }
}
