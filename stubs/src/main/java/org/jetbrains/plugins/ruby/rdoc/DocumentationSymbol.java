// Stand-in for the host: a symbol documented by RDoc.
package org.jetbrains.plugins.ruby.rdoc;

public class DocumentationSymbol {
}
