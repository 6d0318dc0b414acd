/*
 * Checked exception that carries only a message text.
 */
package com.talnetor.lambda;

public class DeviceDataException extends Exception {

    public DeviceDataException(String message) {
        super(message);
    }
}
