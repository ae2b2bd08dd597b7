// Stand-in for the host: a condition on the state of a form's components.
package com.intellij.ui.layout

abstract class ComponentPredicate : () -> Boolean
