package com.daldavel.module;

/**
 * Receives the results of calls made without a completion handler, tagged with their api.
 */
public interface C2SModuleResultDelegate {
    void C2SModuleResult(C2SModuleApi api, C2SModuleArgument data, C2SModuleError error);
}
