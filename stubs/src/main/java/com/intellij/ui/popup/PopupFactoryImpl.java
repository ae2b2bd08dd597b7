// Stand-in for the host: the popup factory.
package com.intellij.ui.popup;

import com.intellij.openapi.ui.popup.JBPopupFactory;

public class PopupFactoryImpl extends JBPopupFactory {
}
