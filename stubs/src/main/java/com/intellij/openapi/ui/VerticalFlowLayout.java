// Stand-in for the host: a layout that stacks components from top to bottom.
package com.intellij.openapi.ui;

import java.awt.FlowLayout;

public class VerticalFlowLayout extends FlowLayout {
}
