/*
 * Checked exception that carries only a message text.
 */
package com.talnetor.lambda;

public class LambdaConfigurationException extends Exception {

    public LambdaConfigurationException(String message) {
        super(message);
    }
}
