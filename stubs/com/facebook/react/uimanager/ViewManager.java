// Stand-in for React Native, which cannot run on the JVM: only the members this project calls.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
