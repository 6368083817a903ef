/*
 * Parses XML from a stream into a DOM Document, writes a Document to a file path after creating
 * its parent folders, and runs XPath queries over XML given as a string. selectNodeList parses
 * through fncCrearDoc, so every parse here uses a default DocumentBuilderFactory.
 */
package n38.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utilidades XML: lectura, escritura en disco y consultas XPath.
 */
public class XmlUtils {

	/**
	 * System logger
	 */
	private static final Log log = LogFactory.getLog(XmlUtils.class);

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private XmlUtils() {}

	public static Document fncCrearDoc(InputStream entrada) throws IOException, ParserConfigurationException, SAXException {
		// A new factory and builder are made on each call with default settings, and parse errors
		// go to the caller as the declared exceptions.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(entrada);
	}

	// Escribe a traves de un stream: StreamResult(File) estropea las rutas con "c:"
	public static void writeXmlFile(Document xml, String ruta) {
		File fichero = new File(ruta);
		// getParentFile is null for a bare file name such as "x.xml", which is then written in the
		// working directory; the result of mkdirs is ignored, so a folder that can't be made shows
		// up as an IOException from FileOutputStream.
		if (fichero.getParentFile() != null) {
			fichero.getParentFile().mkdirs();
		}
		try (OutputStream salida = new FileOutputStream(fichero)) {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xml), new StreamResult(salida));
		} catch (IOException | TransformerException e) {
			log.error(new StringBuffer("No se ha podido escribir ").append(ruta).toString(), e);
		}
	}

	public static NodeList selectNodeList(String xml, String xpath) throws TransformerException, IOException, ParserConfigurationException, SAXException {
		Document doc = fncCrearDoc(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		// The query is evaluated from the document node, so absolute paths such as
		// "/n38/elementos" start at the root element.
		return XPathAPI.selectNodeList(doc, xpath);
	}
}
