package com.intellij.database.psi

/**
 * A link to an external documentation page, with the title to show for it.
 */
class DocumentationLink(val url: String, val title: String)
