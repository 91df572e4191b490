// Stand-in for React Native, which cannot run on the JVM: only the members this project calls.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, Throwable throwable);
}
