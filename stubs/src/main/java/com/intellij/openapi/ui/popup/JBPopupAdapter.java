// Stand-in for the host: a popup listener that overrides only what it needs.
package com.intellij.openapi.ui.popup;

public abstract class JBPopupAdapter implements JBPopupListener {
}
