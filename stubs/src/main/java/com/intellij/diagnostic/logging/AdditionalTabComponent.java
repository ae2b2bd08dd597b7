// Stand-in for the host: an extra tab of a run console.
package com.intellij.diagnostic.logging;

import javax.swing.JPanel;

public abstract class AdditionalTabComponent extends JPanel {
}
