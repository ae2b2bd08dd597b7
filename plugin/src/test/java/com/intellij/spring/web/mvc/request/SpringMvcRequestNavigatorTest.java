/*
 * Checks that the request navigator extension point exists with RequestNavigator as its element
 * type, and that both icons load from the classpath as 16-pixel images.
 */
package com.intellij.spring.web.mvc.request;

import icons.SpringMvcApiIcons;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class SpringMvcRequestNavigatorTest {
  @Test
  void extensionPointIsDeclaredWithItsInterfaceAndIconsLoad() {
    RequestNavigator[] navigators = RequestNavigator.EP_NAME.getExtensions();
    // The component type of the returned array shows how the point is typed, even when no
    // navigator is registered.
    assertEquals(RequestNavigator.class, navigators.getClass().getComponentType());
    for (String image : new String[]{"/icons/SpringWeb.png", "/icons/WebOverlay.png"}) {
      assertNotNull(SpringMvcApiIcons.class.getResource(image), image);
    }
    assertEquals(16, SpringMvcApiIcons.SpringWeb.getIconWidth());
    assertEquals(16, SpringMvcApiIcons.WebOverlay.getIconHeight());
  }
}
