// Stand-in for the host: a panel built by the UI DSL (no validation runs here).
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import javax.swing.JPanel

open class DialogPanel : JPanel() {
  fun registerValidators(parentDisposable: Disposable) {
  }

  fun validateAll(): List<ValidationInfo> = emptyList()
}
