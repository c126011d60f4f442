// Stands in for the Dorvitor kernel: its DOM helpers.
package org.dorvitor.layer0.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLUtils
    {
    public static Document newDocument() throws ParserConfigurationException
        {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }

    public static void setText(Element aElement, String aText)
        {
        aElement.setTextContent(aText);
        }
    }
