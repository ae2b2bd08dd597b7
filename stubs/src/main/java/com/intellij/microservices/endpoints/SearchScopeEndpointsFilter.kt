// Stand-in for the host: an endpoints filter given by a search scope.
package com.intellij.microservices.endpoints

import com.intellij.psi.search.GlobalSearchScope

open class SearchScopeEndpointsFilter(val searchScope: GlobalSearchScope) : EndpointsFilter
