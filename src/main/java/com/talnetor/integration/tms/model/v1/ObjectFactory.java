package com.talnetor.integration.tms.model.v1;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the JAXB classes of this package.
 */
@XmlRegistry
public class ObjectFactory {

    public ErrorType createErrorType() {
        return new ErrorType();
    }
}
