package icons;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;

class PuppetIconsTest {
  @Test
  void everyIconLoads() {
    assertNotNull(PuppetIcons.DataType);
    assertNotNull(PuppetIcons.PuppetLogo);
    assertNotNull(PuppetIcons.ResourceInstance);
    assertNotNull(PuppetIcons.ResourceType);
  }
}
