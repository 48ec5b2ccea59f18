// Stands in for the IDE platform: marks a process that ends itself (and its children) through destroy().
package com.intellij.execution.process

interface SelfKiller
