// Stand-in for the host: a combo box to pick one of the configured browsers.
package com.intellij.ide.browsers;

import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class BrowserSelector {
  private final JComboBox<WebBrowser> myComboBox = new JComboBox<>();

  /** Offers the configured browsers the condition accepts. */
  public BrowserSelector(@NotNull Condition<WebBrowser> browserCondition) {
  }

  public @NotNull JComponent getMainComponent() {
    return myComboBox;
  }

  public void setSelected(@Nullable WebBrowser browser) {
    myComboBox.setSelectedItem(browser);
  }

  /** The id of the chosen browser, or null when none is chosen. */
  public @Nullable String getSelectedBrowserId() {
    WebBrowser browser = (WebBrowser)myComboBox.getSelectedItem();
    return browser == null ? null : browser.getId();
  }
}
