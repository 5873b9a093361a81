package com.privitec;

import java.util.Collection;
import java.util.Map;

/**
 * XML and schema utilities of an object manager.
 */
public interface Utilities {

    public String serializeToXML(Object pojo) throws Exception;

    public String serializeToXML(Object pojo, String charset, String namespace) throws Exception;

    public String serializeToXML(Object pojo, String charset, String namespace, String name) throws Exception;

    /**
     * @return a document handle for addToXMLDocument and closeXMLDocument
     */
    public Object startXMLDocument(String rootElementName, String charset, String namespace) throws Exception;

    public void addToXMLDocument(Object document, Object pojo) throws Exception;

    public String closeXMLDocument(Object document) throws Exception;

    public Object readFromXML(Class basePojoClass, String xml) throws Exception;

    /**
     * @param classNames names of Java classes
     * @return class name to Integer(0) when the class is mapped, to null when it is not
     */
    public Map schemaStatus(Collection classNames);

    public int getMemoryCacheSize(int timeoutTime);
}
