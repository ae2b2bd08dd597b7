// Stand-in for the host: the Ruby plug-in's shared wizard rows (project name, location and SDK; none are built here).
package org.jetbrains.plugins.ruby.gem.ui

import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Panel

fun addProjectNameLocationSdkRows(
  projectName: GraphProperty<String>,
  projectLocation: GraphProperty<String>,
  sdk: GraphProperty<Sdk?>,
  applicationMode: Boolean,
  isCreatingNewProject: Boolean,
): Panel.() -> Unit = {}

fun DialogPanel.withVisualPadding(): DialogPanel = this
