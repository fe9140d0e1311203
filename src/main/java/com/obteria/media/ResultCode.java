package com.obteria.media;

// Holds an integer result code returned by an ActiveCloak operation.
class ResultCode {
    ResultCode(int value) {
        this.value = value;
    }

    /**
     * Starts with value 0 until set explicitly.
     */
    ResultCode() {
        this.value = 0;
    }

    private int value;

    int getValue() {
        return value;
    }

    void setValue(int value) {
        this.value = value;
    }
}
