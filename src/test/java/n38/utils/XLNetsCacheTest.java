/*
 * Checks that XLNetsCache.add also writes a copy under c:/datos/n38/cache that getFromDisk reads
 * back, and that an id climbing with "../" can neither write nor read a file outside that folder.
 */
package n38.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.w3c.dom.Document;

public class XLNetsCacheTest {

	private static Document documento() throws Exception {
		return XmlUtils.fncCrearDoc(new ByteArrayInputStream(
			"<n38><elementos><elemento subtipo=\"N38Sesion\">prueba</elemento></elementos></n38>".getBytes("UTF-8")));
	}

	@Test
	public void guardaEnDiscoYLeeLaCopia() throws Exception {
		File fichero = new File("c:/datos/n38/cache/xmlSesionprueba-disco.xml");
		// Deleting first ensures that the copy read back is the one just written by add and not a
		// file left by an earlier run.
		fichero.delete();
		XLNetsCache.add(XLNetsCache.RECURSO_XML_SESION, "prueba-disco", documento());
		Document copia = XLNetsCache.getFromDisk(XLNetsCache.RECURSO_XML_SESION, "prueba-disco");
		assertEquals("prueba", copia.getElementsByTagName("elemento").item(0).getTextContent());
	}

	@Test
	public void niEscribeNiLeeFueraDeLaCarpeta() throws Exception {
		File fuera = new File("c:/datos/n38/fuera.xml");
		fuera.delete();
		XLNetsCache.add(XLNetsCache.RECURSO_XML_SESION, "/../../fuera", documento());
		assertFalse(fuera.exists());
		// A file is written at the outside path directly, so the null that follows shows
		// getFromDisk refuses the path even when the file exists.
		XmlUtils.writeXmlFile(documento(), fuera.getPath());
		assertNull(XLNetsCache.getFromDisk(XLNetsCache.RECURSO_XML_SESION, "/../../fuera"));
	}
}
