package org.jetbrains.plugins.ruby.cucumber.settings.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The panel of the Cucumber for Ruby settings page: the gems whose step definitions are imported, one per line.
 */
public class CucumberRubySettingsPanelImpl {
  private final JPanel myPanel = new JPanel(new BorderLayout());
  private final JTextArea myGems = new JTextArea(8, 30);

  public CucumberRubySettingsPanelImpl() {
    myPanel.add(new JLabel("Gems to import step definitions from (one per line):"), BorderLayout.NORTH);
    myPanel.add(new JScrollPane(myGems), BorderLayout.CENTER);
  }

  public JComponent getPanel() {
    return myPanel;
  }

  /** The gem names entered, blank lines left out. */
  public List<String> getGems() {
    List<String> gems = new ArrayList<>();
    for (String line : myGems.getText().split("\n")) {
      if (!line.trim().isEmpty()) gems.add(line.trim());
    }
    return gems;
  }

  public void setGems(List<String> gems) {
    myGems.setText(String.join("\n", gems));
  }
}
