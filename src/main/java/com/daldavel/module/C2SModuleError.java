/*
 * Carries the outcome of a module call as a code and an optional message; the sns entry points
 * return one at once, and completion handlers and the result delegate receive one with each
 * result.
 */
package com.daldavel.module;

/**
 * Outcome of a module call. The no-argument form is success; the code's value is what native code
 * receives.
 */
public class C2SModuleError {

    /**
     * Each number is fixed in the constructor rather than taken from the constant's position, so
     * reordering or inserting constants leaves the values native code receives unchanged.
     */
    public enum Code {
        Success(0),
        Unknown(1),
        Fail(2),
        FailOperation(3),
        FailInitialization(4),
        FailConvertToJsonFormat(5),
        InvalidArg(6),
        InvalidJsonFormat(7),
        NeedInitialize(8),
        NeedLogin(9),
        NeedRestore(10),
        NetworkError(11),
        NotSupported(12),
        OperationPending(13),
        CancelOperation(14),
        RestoreNotOwnedItem(15),
        ServerResponseFail(16),
        Broken(17);

        private final int value;

        Code(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public Code code;
    public String message;

    public C2SModuleError() {
        this(null, Code.Success);
    }

    public C2SModuleError(String message, Code code) {
        this.message = message;
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
