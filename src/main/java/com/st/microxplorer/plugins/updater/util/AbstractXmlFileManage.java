/*
 * Keeps one DOM document in either read mode (openXml) or write mode (createXml), and closeXml
 * writes it out only in write mode. When writing, the caller creates the root with setRoot, builds
 * its content, and calls saveRoot to attach the root before closeXml. document and root are shared
 * with subclasses, and writeFile records whether closeXml must write.
 */
package com.st.microxplorer.plugins.updater.util;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Opens, creates and writes a DOM document. The models add their elements to the document
 * themselves and then move them under the root, so a created root is attached to the document
 * only by saveRoot.
 */
public abstract class AbstractXmlFileManage {
    private static final Logger LOGGER = LogManager.getLogger(AbstractXmlFileManage.class.getName());

    protected Document document = null;
    protected Element root = null;
    /** Set by createXml: closeXml then writes the document to filePathName. */
    protected boolean writeFile = false;
    private String filePathName = "";

    /**
     * Parses the file for reading; the root is its document element.
     */
    public boolean openXml(String filePathName) {
        boolean retStatus = false;
        // Clears write mode so that closeXml never rewrites a file that was only opened for
        // reading.
        writeFile = false;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePathName));
            root = document.getDocumentElement();
            this.filePathName = filePathName;
            retStatus = true;
        } catch (Exception ex) {
            LOGGER.error("Cannot open xml file " + filePathName + " : " + ex.getMessage());
            // On a parse failure both fields are cleared, so later calls see no document instead
            // of the previous one.
            document = null;
            root = null;
        }
        return retStatus;
    }

    /**
     * Starts an empty document that closeXml writes to filePathName.
     */
    public boolean createXml(String filePathName, String xmlVersion) {
        boolean retStatus = false;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.setXmlVersion(xmlVersion);
            // Drops any earlier root, so the new document gets only the root set after this call.
            root = null;
            this.filePathName = filePathName;
            writeFile = true;
            retStatus = true;
        } catch (Exception ex) {
            LOGGER.error("Cannot create xml document : " + ex.getMessage());
        }
        return retStatus;
    }

    /**
     * Creates the root element, with a schema location when one is given. It stays detached until
     * saveRoot.
     */
    public void setRoot(String name, String schema) {
        if (document != null) {
            root = document.createElement(name);
            // The schema must not be null; an empty string means no schema location attribute is
            // added.
            if (!schema.isEmpty()) {
                root.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:noNamespaceSchemaLocation", schema);
            }
        }
    }

    public Element getRoot() {
        return root;
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Attaches the root, with everything moved under it, to the document.
     */
    public void saveRoot() {
        // A root that already has a parent is not appended again, so a root from openXml or a
        // second saveRoot call is left alone.
        if ((document != null) && (root != null) && (root.getParentNode() == null)) {
            document.appendChild(root);
        }
    }

    /**
     * Writes the document when it was created by createXml. Returns false only when that write
     * fails.
     */
    public boolean closeXml() {
        // Returns true when nothing needs writing, such as after openXml.
        boolean retStatus = true;
        if (writeFile && (document != null)) {
            try {
                File file = new File(filePathName);
                if (file.getParentFile() != null) {
                    // Creates missing parent directories first, so a write to a new location does
                    // not fail for lack of a folder.
                    file.getParentFile().mkdirs();
                }
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                // Sets an indent of two spaces per level with the Apache XSLT property; INDENT
                // alone does not set the width.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.transform(new DOMSource(document), new StreamResult(file));
            } catch (Exception ex) {
                LOGGER.error("Cannot write xml file " + filePathName + " : " + ex.getMessage());
                retStatus = false;
            }
            // Write mode ends even after a failed write, so a second closeXml does not write
            // again.
            writeFile = false;
        }
        return retStatus;
    }
}
