package com.microsoft.windowsazure.a;

public class s extends Exception {

    s() {
        super("Registration is gone");
    }

}
