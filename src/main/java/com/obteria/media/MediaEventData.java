/*
 * The four values are set only by the constructor and there are no setters, so an instance never
 * changes after it is created.
 */
package com.obteria.media;

// Event data passed with EventListener callbacks: three results and a string.
class MediaEventData {
    MediaEventData(int type, int result1, int result2, int result3, String string) {
        this.result1 = result1;
        this.result2 = result2;
        this.result3 = result3;
        this.string = string;
    }

    private int result1;
    private int result2;
    private int result3;
    private String string;

    int getResult1() {
        return result1;
    }

    int getResult2() {
        return result2;
    }

    int getResult3() {
        return result3;
    }

    String getString() {
        return string;
    }
}
