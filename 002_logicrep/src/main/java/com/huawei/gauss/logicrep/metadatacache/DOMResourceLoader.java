/*
 * Base for loaders of XML config files. loadResource parses the file at filePath with DOM and
 * passes its root element to the subclass's loadChild. A failure to read or parse is logged and
 * rethrown as LogicrepExceptionImpl with ERR_REPCONF_PARSE_FAILED, while exceptions from loadChild
 * propagate unchanged.
 */
package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Base of the XML config files: parses the file with DOM and hands its root element to the
 * subclass.
 */
public abstract class DOMResourceLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(DOMResourceLoader.class);

    private final String filePath;

    protected DOMResourceLoader(String filePath) throws LogicrepExceptionImpl {
        this.filePath = filePath;
    }

    public void loadResource() throws Exception {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any file that contains a DOCTYPE fails to parse, and the empty ACCESS_EXTERNAL_DTD
            // list allows no protocol for loading external DTDs.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            root = factory.newDocumentBuilder().parse(new File(filePath)).getDocumentElement();
        } catch (Exception e) {
            LOGGER.error("{} failed to parse {}.", LogicRepErrorCode.ERR_REPCONF_PARSE_FAILED, filePath, e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_REPCONF_PARSE_FAILED + "failed to parse " + filePath, e);
        }
        // Called outside the try, so errors in the subclass are not reported as parse failures of
        // the file.
        loadChild(root);
    }

    protected abstract void loadChild(Element root) throws Exception;
}
