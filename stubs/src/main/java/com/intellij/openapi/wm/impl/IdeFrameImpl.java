// Stand-in for the host: the main window of a project.
package com.intellij.openapi.wm.impl;

import javax.swing.JFrame;

public class IdeFrameImpl extends JFrame {
}
