// Stand-in for the host: listeners of a cell's state changed by the user.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.Disposable
import com.intellij.ui.components.JBCheckBox

fun <T : JBCheckBox> Cell<T>.whenStateChangedFromUi(parentDisposable: Disposable? = null, listener: (Boolean) -> Unit): Cell<T> = this
