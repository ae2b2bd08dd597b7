// Stand-in for the host: work started once a component is first shown (nothing is shown here, so it never runs).
package com.intellij.util.ui

import javax.swing.JComponent

fun JComponent.initOnShow(debugName: String, initializer: suspend () -> Unit) {
}
