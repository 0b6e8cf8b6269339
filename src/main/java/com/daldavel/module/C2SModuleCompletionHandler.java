package com.daldavel.module;

/**
 * Receives the result of one asynchronous module call.
 */
public interface C2SModuleCompletionHandler {
    void onComplete(C2SModuleArgument arg, C2SModuleError error);
}
