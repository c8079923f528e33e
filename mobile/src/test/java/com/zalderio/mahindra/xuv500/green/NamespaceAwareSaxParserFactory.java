package com.zalderio.mahindra.xuv500.green;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part for the gauges' SVG frames: Android's SAX parser reports element local names,
 * which androidsvg reads; the JVM's default parser (what Robolectric runs) only does so when it is
 * namespace-aware. Installed as the SAXParserFactory by {@link GreenCar#setUp()}.
 */
public class NamespaceAwareSaxParserFactory extends SAXParserFactory {

    private final SAXParserFactory parsers = SAXParserFactory.newDefaultInstance();

    /** Used through javax.xml.parsers.SAXParserFactory. */
    public NamespaceAwareSaxParserFactory() {
        parsers.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return parsers.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        parsers.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return parsers.getFeature(name);
    }
}
