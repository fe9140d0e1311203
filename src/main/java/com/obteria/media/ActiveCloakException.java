package com.obteria.media;

/**
 * Raised by the MediaSDK when an operation fails. Carries the result code that the native layer
 * receives back from DataListener.dispatchData.
 */
public class ActiveCloakException extends Exception {
    private int result;

    public ActiveCloakException(String message) {
        super(message);
    }

    public ActiveCloakException(int result) {
        super("ActiveCloak error " + result);
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
