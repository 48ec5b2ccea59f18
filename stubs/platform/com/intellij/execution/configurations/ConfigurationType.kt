// Stands in for the IDE platform: a kind of run configuration (for example a language's "run this file").
package com.intellij.execution.configurations

interface ConfigurationType
