// Stand-in for React Native's ViewManager: makes native views, sets @ReactProp props by name, takes commands.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public T createView(int reactTag, ThemedReactContext reactContext, ReadableMap initialProps) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    if (initialProps != null) updateProperties(view, initialProps);
    return view;
  }

  public void updateProperties(T viewToUpdate, ReadableMap props) {
    for (Map.Entry<String, Object> prop : props.toHashMap().entrySet()) {
      for (Method setter : getClass().getMethods()) {
        ReactProp annotation = setter.getAnnotation(ReactProp.class);
        if (annotation == null || !annotation.name().equals(prop.getKey())) continue;
        Class<?> type = setter.getParameterTypes()[1];
        Object value = prop.getValue();
        // A null int or boolean becomes 0 or false here, whereas React Native uses the
        // annotation's defaultInt or defaultBoolean, which this ReactProp lacks.
        if (type == int.class) value = value == null ? 0 : ((Number) value).intValue();
        else if (type == boolean.class) value = value != null && (Boolean) value;
        try {
          setter.invoke(this, viewToUpdate, value);
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException("Error while updating property '" + prop.getKey() + "' of a view managed by: "
              + getName(), e instanceof InvocationTargetException ? e.getCause() : e);
        }
      }
    }
  }

  public Map<String, Integer> getCommandsMap() {
    return null;
  }

  public void receiveCommand(T root, int commandId, ReadableArray args) {}

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }

  public void onDropViewInstance(T view) {}
}
