// Stand-in for the host: what the Puppet wizard of the Ruby plug-in collects, and the default author and module names it offers (none here).
package com.intellij.lang.puppet.rubyShared

import com.intellij.openapi.projectRoots.Sdk

class PuppetWizardSettings {
  var projectName: String = ""
  var projectLocation: String = ""
  var sdk: Sdk? = null
  var authorName: String = ""
  var moduleName: String = ""
}

fun readAuthorDefaultName(): String = ""

fun readModuleDefaultName(): String = ""
