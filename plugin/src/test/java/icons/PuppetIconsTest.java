/*
 * Checks that four PuppetIcons constants each have an SVG resource under icons/ on the class path
 * and load at 16 by 16 pixels.
 */
package icons;

import org.junit.jupiter.api.Test;

import javax.swing.Icon;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class PuppetIconsTest {
  @Test
  void everyIconLoadsFromTheImageItNames() {
    Map<String, Icon> icons = Map.of("DataType", PuppetIcons.DataType, "PuppetLogo", PuppetIcons.PuppetLogo,
                                     "ResourceInstance", PuppetIcons.ResourceInstance, "ResourceType", PuppetIcons.ResourceType);
    icons.forEach((name, icon) -> {
      // The map key names the resource to look for and also labels any failing assertion with the
      // icon it concerns.
      assertNotNull(PuppetIcons.class.getClassLoader().getResource("icons/" + name + ".svg"), name);
      assertEquals(16, icon.getIconWidth(), name);
      assertEquals(16, icon.getIconHeight(), name);
    });
  }
}
