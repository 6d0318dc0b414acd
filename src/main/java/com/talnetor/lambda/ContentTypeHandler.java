/*
 * Converts objects of type T to and from XML or JSON text, choosing the format from a content-type
 * string. Only "application/xml", compared ignoring case, selects JAXB; any other value selects
 * Jackson JSON. The static factories build ObjectMappers that omit null and empty fields and
 * ignore unknown input properties. The JAXB-aware variant also wraps the root value and writes
 * dates as formatted strings. Each call builds a new JAXBContext or mapper. XML is read through a
 * StAX reader with DTDs and external entities disabled, and the DOM variants read from or write
 * into an existing Node.
 */
package com.talnetor.lambda;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;
import com.sun.xml.bind.marshaller.CharacterEscapeHandler;
import com.sun.xml.bind.marshaller.MinimumEscapeHandler;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import org.w3c.dom.Node;

public class ContentTypeHandler<T> {

    /**
     * The XXX pattern writes the UTC offset, for example "+05:30" for an offset five and a half
     * hours east, and "Z" for UTC.
     */
    private static final DateFormat defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    public static ObjectMapper createSimpleMapper() {
        return createSimpleMapper(false, defaultDateFormat);
    }

    public static ObjectMapper createSimpleMapper(boolean writeDateAsString, DateFormat dateFormat) {
        //Create Object Mapper for JSON
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // This call replaces the NON_NULL setting, and NON_EMPTY also excludes nulls, so null
        // values, empty strings and empty collections are all left out.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        // Unknown JSON properties are ignored instead of failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // When this flag is false, dates are written as numeric epoch milliseconds and dateFormat
        // is not used.
        if(writeDateAsString) {
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            mapper.setDateFormat(dateFormat);
        }

        return mapper;
    }

    public static ObjectMapper createMapperWithJAXBAnnotations() {
        return createMapperWithJAXBAnnotations(true, defaultDateFormat);
    }

    public static ObjectMapper createMapperWithJAXBAnnotations(boolean includeRootElement, DateFormat dateFormat) {
        ObjectMapper mapper = new ObjectMapper();
        // Makes Jackson honor JAXB annotations such as element names from @XmlElement.
        mapper.registerModule(new JaxbAnnotationModule());
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // When enabled, the output is wrapped in an outer object keyed by the root element name.
        mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, includeRootElement);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.setDateFormat(dateFormat);

        return mapper;
    }

    public T unmarshal(String contentType, String data, Class<T> classType) throws Exception
    {
        // The comparison matches the whole string, so "application/xml; charset=UTF-8" takes the
        // JSON branch.
        if (contentType.equalsIgnoreCase("application/xml")) {

            JAXBContext jaxbContext = JAXBContext.newInstance(classType);
            Unmarshaller unMarshaller = jaxbContext.createUnmarshaller();
            // Parse without DTDs or external entities
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            return (T) unMarshaller.unmarshal(inputFactory.createXMLStreamReader(new StringReader(data)));

        } else {

            ObjectMapper mapper = createSimpleMapper();
            return mapper.reader().forType(classType).readValue(data);
        }
    }

    public T unmarshalXML(Node domRootNode, Class<T> classType) throws Exception {
        JAXBContext jaxbContext = JAXBContext.newInstance(classType);
        Unmarshaller unMarshaller = jaxbContext.createUnmarshaller();

        // Unmarshalling with a declared type yields a JAXBElement, and JAXBIntrospector.getValue
        // unwraps it to the bound object.
        return (T) JAXBIntrospector.getValue(unMarshaller.unmarshal(domRootNode, classType));
    }

    /**
     * The TypeReference allows generic targets such as a list of a model type, which a plain Class
     * cannot express.
     */
    public T unmarshalJSON(String contentType, String data, TypeReference typeRef) throws Exception {

        ObjectMapper mapper = createSimpleMapper();
        return mapper.reader().forType(typeRef).readValue(data);
    }

    public String marshalJSON(T object) throws Exception {
        // Unlike the JSON branch of marshal, this uses the JAXB-aware mapper, so JAXB names apply
        // and the root value is wrapped by default.
        ObjectMapper mapper = createMapperWithJAXBAnnotations();
        return mapper.writeValueAsString(object);
    }

    public String marshalJSON(T object, boolean includeRootElement) throws Exception {
        ObjectMapper mapper = createMapperWithJAXBAnnotations(includeRootElement, defaultDateFormat);
        return mapper.writeValueAsString(object);
    }

    public String marshalXML(T object, Class<T> classType) throws Exception {
        return marshal("application/xml", object, classType);
    }

    public String marshal(String contentType, T object, Class<T> classType) throws Exception {
        return marshal(contentType, object, classType, false);
    }

    public String marshal(String contentType, T object, Class<T> classType, boolean writeDateAsString) throws Exception {
        return marshal(contentType, object, classType, writeDateAsString, defaultDateFormat);
    }

    public String marshal(String contentType, T object, Class<T> classType, boolean writeDateAsString, DateFormat dateFormat) throws Exception {
        if (contentType.equalsIgnoreCase("application/xml")) {

            JAXBContext jaxbContext = JAXBContext.newInstance(classType);
            Marshaller marshaller = jaxbContext.createMarshaller();

            // Fragment mode leaves out the XML declaration, so the result can be embedded in other
            // XML.
            marshaller.setProperty("jaxb.fragment", Boolean.TRUE);
            // MinimumEscapeHandler escapes only the characters that markup requires and writes
            // other characters, including non-ASCII ones, as they are.
            marshaller.setProperty("com.sun.xml.bind.characterEscapeHandler", MinimumEscapeHandler.theInstance);

            StringWriter writer = new StringWriter();
            marshaller.marshal(object, writer);
            writer.flush();
            String output = writer.toString();
            writer.close();

            return output;

        } else {

            // The simple mapper neither reads JAXB annotations nor wraps the root value.
            ObjectMapper mapper = createSimpleMapper(writeDateAsString, dateFormat);
            StringWriter writer = new StringWriter();
            mapper.writeValue(writer, object);
            writer.flush();
            String output = writer.toString();
            writer.close();

            return output;
        }
    }


    public void marshalXML(T object, Class<T> classType, Node parentNode) throws Exception {

        JAXBContext jaxbContext = JAXBContext.newInstance(classType);
        Marshaller marshaller = jaxbContext.createMarshaller();

        marshaller.setProperty("jaxb.fragment", Boolean.TRUE);
        // This handler copies characters through without any escaping.
        marshaller.setProperty("com.sun.xml.bind.characterEscapeHandler", new CharacterEscapeHandler() {
            @Override
            public void escape(char[] chars, int start, int length, boolean isAttVal, Writer writer) throws IOException {
                writer.write(chars, start, length);
            }
        });

        // The object is written as new child content of parentNode, inside that node's document.
        marshaller.marshal(object, parentNode);
    }

}
