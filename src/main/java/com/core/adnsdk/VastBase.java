/*
 * Helpers shared by the VAST builder classes: indentation by level, CDATA wrapping, and reading a
 * child element's text from a DOM tree.
 */
package com.core.adnsdk;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What the VAST elements share: indentation, CDATA wrapping, and reading a child's text.
 */
class VastBase {
    private static final String INDENT = "  ";

    /**
     * Two spaces per level, e.g. level 3 gives six spaces; zero or a negative level gives the
     * empty string.
     */
    protected String getIndentSpan(int indent) {
        StringBuilder span = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            span.append(INDENT);
        }
        return span.toString();
    }

    protected String wrapCDATA(String text) {
        return "<![CDATA[" + (text == null ? "" : text) + "]]>";
    }

    /**
     * The trimmed text of the first descendant named tagName, or null when there is none.
     */
    protected String getElementTextContent(Element parent, String tagName) {
        // getElementsByTagName searches all descendants in document order, so a match nested
        // deeper than a direct child can be the one returned.
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() == 0) {
            return null;
        }
        return nodes.item(0).getTextContent().trim();
    }
}
