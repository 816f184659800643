/*
 * A checked exception with a fixed message; PushManager catches it to subscribe again.
 */
package com.microsoft.windowsazure.messaging;

public class RegistrationGoneException extends Exception {

    RegistrationGoneException() {
        super("Registration is gone");
    }

}
