// Stand-in for the host: the Ruby plug-in's SDK chooser of the wizard.
package org.jetbrains.plugins.ruby.wizard;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;

import javax.swing.JPanel;
import java.util.function.Consumer;

public class RubySdkPanel extends JPanel {
  private Consumer<Sdk> myOnGemsetChange;

  public void setOnRVMGemsetChange(@NotNull Consumer<Sdk> onChange) {
    myOnGemsetChange = onChange;
  }
}
