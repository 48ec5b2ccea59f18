// Stands in for the IDE platform: a request to go somewhere: an offset in a file, or a navigatable.
package com.intellij.navigation

interface NavigationRequest
