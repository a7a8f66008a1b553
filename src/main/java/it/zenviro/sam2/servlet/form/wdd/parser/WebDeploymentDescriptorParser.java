/*
 * Parses a web.xml stream into a DOM and builds a WebDeploymentDescriptor from the trimmed text of
 * the first form-login-page and first form-error-page elements. Parser setup and SAX errors reach
 * the caller as IOException, with the cause kept.
 */
package it.zenviro.sam2.servlet.form.wdd.parser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class WebDeploymentDescriptorParser
{
	/**
	 * Reads the form login and error pages of a web.xml, with or without the Java EE namespace.
	 */
	public static WebDeploymentDescriptor createWebDeploymentDescriptor(InputStream is) throws IOException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the DOM nodes get no local name, and the lookup by local
		// name in getText would find nothing.
		factory.setNamespaceAware(true);
		Document document;
		try {
			document = factory.newDocumentBuilder().parse(is);
		}
		catch (final ParserConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		}
		catch (final SAXException e) {
			throw new IOException(e.getMessage(), e);
		}
		return new WebDeploymentDescriptor(getText(document, "form-login-page"), getText(document, "form-error-page"));
	}

	private static String getText(Document document, String localName)
	{
		// "*" matches any namespace, and none.
		return document.getElementsByTagNameNS("*", localName).item(0).getTextContent().trim();
	}
}
