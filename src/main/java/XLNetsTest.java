/*
 * Runs a fixed sequence of N38API calls as a manual check. It reads the session document and a
 * session item, then queries persons and asks for two security items. It fetches a post document
 * and extracts its building value, then repeats the session call and both security calls. Return
 * values are kept in locals or dropped, and nothing is printed apart from the debug log line.
 */
import javax.xml.transform.TransformerException;

import n38c.exe.N38API;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XLNetsTest {

	private static final Log log = LogFactory.getLog(XLNetsTest.class);
	
	public static void main(String[] args) {
		
		log.debug("XLNetsTest");
		Document xml;
		
		N38API n38api = new N38API("1234277420413");
		xml = n38api.n38ItemSesion();
		
		n38api.n38ItemSesion("n38idioma");
		
		n38api.n38ItemObtenerPersonas("dni=12345678");

		// invocar un item de seguridad
		
		Document xmlSeguridad0008 = n38api.n38ItemSeguridad("V55-IN-0008");
		
		// invocar un item de seguridad 2
		Document xmlSeguridad0007 = n38api.n38ItemSeguridad("V55-IN-0007");
		
		// Obtener xml puestos		
		Document xmlPuesto = n38api.n38ItemObtenerPuestos("n38uidpuesto=V55CDPRI");
		
		// Obtener el edificio a partir del xml de los puestos
		obtenerEdificioDePuesto(xmlPuesto);
		
		
		// sesion
	
		xml = n38api.n38ItemSesion();
		xmlSeguridad0008 = n38api.n38ItemSeguridad("V55-IN-0008");
		xmlSeguridad0007 = n38api.n38ItemSeguridad("V55-IN-0007");
	}
	
	/**
	 * Returns the text under the first parametro whose trimmed id is n38coedificio, read as the
	 * first child's first child. Returns null when nothing matches or the XPath evaluation fails.
	 */
	private static String obtenerEdificioDePuesto(Document xmlPuesto) {
		String edificio = null;
		try {
			NodeList listaNodos = XPathAPI.selectNodeList(xmlPuesto, "/n38/elementos/elemento/parametro[normalize-space(@id)='n38coedificio']");
			Node nodo = listaNodos.item(0);
			if (nodo != null) {
				edificio = nodo.getFirstChild().getFirstChild().getNodeValue();
			}
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return edificio;
	}
}
