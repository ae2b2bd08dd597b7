// Stand-in for the host: how a framework is named and shown in the endpoints view.
package com.intellij.microservices.endpoints

import javax.swing.Icon

class FrameworkPresentation(val queryTag: String, val title: String, val icon: Icon?)
