// Stand-in for the host: a text field that can carry extensions (icons, actions) inside it.
package com.intellij.ui.components.fields;

import com.intellij.ui.components.JBTextField;

public class ExtendableTextField extends JBTextField {
}
