// Stand-in for the host: the Ruby plug-in's module builder of the Java IDE, and the Ruby facet's type id.
package org.jetbrains.plugins.ruby.java.module

import com.intellij.facet.FacetTypeId
import com.intellij.ide.util.projectWizard.ModuleBuilder
import com.intellij.openapi.projectRoots.Sdk

val FACET_ID: FacetTypeId<Any> = FacetTypeId("ruby")

open class RubyModuleBuilder : ModuleBuilder() {
  var contentEntryPath: String? = null
  var name: String? = null
  var moduleJdk: Sdk? = null
}
