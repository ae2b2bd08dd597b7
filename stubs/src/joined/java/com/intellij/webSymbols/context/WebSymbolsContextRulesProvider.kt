// Stand-in for the host: gives the rules that detect a web framework in a folder.
package com.intellij.webSymbols.context

interface WebSymbolsContextRulesProvider
