// Stands in for the IDE platform: an extension point: its extensions, in the order of registration.
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.extensions.impl.ExtensionComponentAdapter;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

public final class ExtensionPoint<T> {
  private final String name;
  private final String beanClassName;
  private final ComponentManager componentManager;
  private final List<ExtensionComponentAdapter> adapters = new CopyOnWriteArrayList<>();

  public ExtensionPoint(String name, String beanClassName, ComponentManager componentManager) {
    this.name = name;
    this.beanClassName = beanClassName;
    this.componentManager = componentManager;
  }

  public String getName() {
    return name;
  }

  public String getBeanClassName() {
    return beanClassName;
  }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    List<T> result = new ArrayList<>();
    for (ExtensionComponentAdapter adapter : adapters) {
      Object extension = adapter.createInstance(componentManager);
      if (extension != null) result.add((T)extension);
    }
    return result;
  }

  public void registerExtension(ExtensionComponentAdapter adapter) {
    adapters.add(adapter);
  }

  /** Keeps the extensions for which the filter, given the class name and the adapter, returns true. */
  public void unregisterExtensions(BiPredicate<String, ExtensionComponentAdapter> filter, boolean stopAfterFirstMatch) {
    for (ExtensionComponentAdapter adapter : adapters) {
      if (!filter.test(adapter.getImplementationClassName(), adapter)) {
        adapters.remove(adapter);
        if (stopAfterFirstMatch) return;
      }
    }
  }

  public void unregisterExtension(Class<? extends T> extensionClass) {
    unregisterExtensions((className, adapter) -> !Objects.equals(className, extensionClass.getName()), true);
  }

  public void registerExtension(T extension, Disposable parentDisposable) {
    ExtensionComponentAdapter adapter = new ExtensionComponentAdapter(extension.getClass().getName()) {
      @Override
      protected Object create(ComponentManager componentManager) {
        return extension;
      }
    };
    adapters.add(adapter);
    Disposer.register(parentDisposable, () -> adapters.remove(adapter));
  }
}
