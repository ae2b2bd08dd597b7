// Stand-in for the host: a toolbar button.
package com.intellij.openapi.actionSystem.impl;

import javax.swing.JComponent;

public class ActionButton extends JComponent {
}
