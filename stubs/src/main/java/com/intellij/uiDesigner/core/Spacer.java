// Stand-in for the host: an empty filler of a form's grid.
package com.intellij.uiDesigner.core;

import javax.swing.JComponent;

public class Spacer extends JComponent {
}
