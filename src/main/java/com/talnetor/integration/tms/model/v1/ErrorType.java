/*
 * JAXB binds the three fields directly rather than through the getters, writes them in the order
 * referenceNumber, message, created inside an error root element, and leaves any null field out of
 * the XML, while the Calendar is written as an XML date-time. The getters and setters only read
 * and write the fields.
 */
package com.talnetor.integration.tms.model.v1;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The error object that the API answers with.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorType", propOrder = {"referenceNumber", "message", "created"})
@XmlRootElement(name = "error")
public class ErrorType {

    protected String referenceNumber;

    protected String message;

    protected Calendar created;

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Calendar getCreated() {
        return created;
    }

    public void setCreated(Calendar created) {
        this.created = created;
    }
}
