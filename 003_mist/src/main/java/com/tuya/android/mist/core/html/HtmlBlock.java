/*
 * Pairs a tag name with its SAX attributes and exposes them through the Attributes interface,
 * forwarding each lookup to the wrapped object. The wrapped attributes may be null; then the
 * length reads as zero and string lookups give null, so a tag without attributes can be handled
 * like one with an empty list.
 */
package com.tuya.android.mist.core.html;

import org.xml.sax.Attributes;

public class HtmlBlock implements Attributes {

    /**
     * Element name exactly as the creator passed it; nothing here checks or normalises it.
     */
    public String tag;
    /**
     * May be null; every accessor below checks it before delegating.
     */
    public Attributes attributes;

    public HtmlBlock(String tag, Attributes attributes) {
        this.tag = tag;
        this.attributes = attributes;
    }
    @Override
    public int getLength() {
        // Zero when nothing is wrapped, so an index loop from 0 to getLength() runs no times.
        int length = 0;
        if (attributes != null) {
            length =  attributes.getLength();
        }
        return length;
    }

    @Override
    public String getURI(int index) {
        // Index-based lookups pass the index through unchecked, so range handling is left to the
        // wrapped attributes.
        if (attributes != null) {
            return attributes.getURI(index);
        }
        return null;
    }

    @Override
    public String getLocalName(int index) {
        if (attributes != null) {
            return attributes.getLocalName(index);
        }
        return null;
    }

    @Override
    public String getQName(int index) {
        if (attributes != null) {
            return attributes.getQName(index);
        }
        return null;
    }

    @Override
    public String getType(int index) {
        if (attributes != null) {
            return attributes.getType(index);
        }
        return null;
    }

    @Override
    public String getValue(int index) {
        if (attributes != null) {
            return attributes.getValue(index);
        }
        return null;
    }

    @Override
    public int getIndex(String uri, String localName) {
        if (attributes != null) {
            return attributes.getIndex(uri, localName);
        }
        return 0;
    }

    @Override
    public int getIndex(String qName) {
        if (attributes != null) {
            return attributes.getIndex(qName);
        }
        return 0;
    }

    @Override
    public String getType(String uri, String localName) {
        if (attributes != null) {
            return attributes.getType(uri, localName);
        }
        return null;
    }

    @Override
    public String getType(String qName) {
        if (attributes != null) {
            return attributes.getType(qName);
        }
        return null;
    }

    @Override
    public String getValue(String uri, String localName) {
        if (attributes != null) {
            return attributes.getValue(uri, localName);
        }
        return null;
    }

    @Override
    public String getValue(String qName) {
        if (attributes != null) {
            return attributes.getValue(qName);
        }
        return null;
    }
}
