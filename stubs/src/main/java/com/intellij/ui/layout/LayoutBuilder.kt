// Stand-in for the host: the older UI layout DSL (rows are not laid out here).
package com.intellij.ui.layout

import com.intellij.openapi.ui.DialogPanel

class LayoutBuilder internal constructor(val component: DialogPanel)

fun panel(init: LayoutBuilder.() -> Unit): DialogPanel = DialogPanel().also { LayoutBuilder(it).init() }
