// Stand-in for the host: loads the icons of web-types shipped inside a plug-in.
package com.intellij.webSymbols.webTypes

import com.intellij.openapi.extensions.PluginDescriptor
import javax.swing.Icon

class WebTypesEmbeddedIconLoader(val pluginDescriptor: PluginDescriptor) {
  /** The stand-in host shows no UI, so no icon is loaded. */
  fun loadIcon(path: String): Icon? = null
}
