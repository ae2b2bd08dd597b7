// Stand-in for the host: gives the rules that match symbol names written in other forms.
package com.intellij.webSymbols.query

interface WebSymbolNameConversionRulesProvider
