package com.talnetor.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnetor.integration.tms.model.v1.ErrorType;
import com.talnetor.integration.tms.model.v1.ObjectFactory;

import java.util.Calendar;

import javax.xml.bind.UnmarshalException;

import org.junit.jupiter.api.Test;

class ContentTypeHandlerTest {

    private final ContentTypeHandler<ErrorType> handler = new ContentTypeHandler<>();

    private ErrorType error() {
        ErrorType error = new ObjectFactory().createErrorType();
        error.setReferenceNumber("REF-1");
        error.setMessage("Request body is empty");
        error.setCreated(Calendar.getInstance());
        return error;
    }

    private void assertSame(ErrorType expected, ErrorType actual) {
        assertEquals(expected.getReferenceNumber(), actual.getReferenceNumber());
        assertEquals(expected.getMessage(), actual.getMessage());
        assertEquals(expected.getCreated().getTimeInMillis(), actual.getCreated().getTimeInMillis());
    }

    @Test
    void xmlRoundTrip() throws Exception {
        ErrorType error = error();
        String xml = handler.marshalXML(error, ErrorType.class);
        assertTrue(xml.startsWith("<error><referenceNumber>REF-1</referenceNumber>"), xml);
        assertSame(error, handler.unmarshal("application/xml", xml, ErrorType.class));
        error.setMessage("quantity < 3 & price > 2");
        xml = handler.marshalXML(error, ErrorType.class);
        assertTrue(xml.contains("<message>quantity &lt; 3 &amp; price &gt; 2</message>"), xml);
        assertSame(error, handler.unmarshal("application/xml", xml, ErrorType.class));
    }

    @Test
    void jsonWithAndWithoutRoot() throws Exception {
        ErrorType error = error();
        String withRoot = handler.marshalJSON(error);
        assertTrue(withRoot.startsWith("{\"error\":{\"referenceNumber\":\"REF-1\""), withRoot);
        String json = handler.marshal("application/json", error, ErrorType.class);
        assertTrue(json.startsWith("{\"referenceNumber\":\"REF-1\""), json);
        assertSame(error, handler.unmarshal("application/json", json, ErrorType.class));
    }

    @Test
    void xmlEntityIsRefused() {
        String xml = "<?xml version=\"1.0\"?><!DOCTYPE error [<!ENTITY secret \"hidden\">]>"
                + "<error><message>&secret;</message></error>";
        assertThrows(UnmarshalException.class, () -> handler.unmarshal("application/xml", xml, ErrorType.class));
    }
}
