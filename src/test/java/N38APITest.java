/*
 * Runs the client library end to end against the local N38Server, which is started once before all
 * tests on the port given in xlnets.proxyPort and loaded with stubs/n38.xml. Each test builds
 * N38API or N38APISesion objects for fixed session ids and reads parameter values from the
 * returned documents with valor. The tests also expect repeated requests to return the same cached
 * object, expect a network failure not to be remembered, check which source of the session id a
 * servlet request uses, and expect a copy on disk to be returned when the server rejects a
 * session.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ConnectException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import n38.utils.XLNetsCache;
import n38.utils.XlnetsUtils;
import n38a.exe.N38APISesion;
import n38c.exe.N38API;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.xpath.XPathAPI;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

// Cada llamada de la libreria contra el servidor N38 de prueba (stubs/N38Server.java), en el puerto de xlnets.proxyPort
public class N38APITest {

	/**
	 * Both ids have to appear as n38uidsesion of an N38Sesion element in the data file, because
	 * the server answers 403 to any other session cookie.
	 */
	private static final String SESION = "1234277420413";
	private static final String OTRA_SESION = "1234277420999";

	@BeforeClass
	public static void arrancarServidor() throws Exception {
		// main returns once the HttpServer has started, and the server keeps serving on its own
		// threads for the rest of the tests; with xlnets.proxyPort unset, Integer.parseInt(null)
		// throws NumberFormatException.
		N38Server.main(new String[] {System.getProperty("xlnets.proxyPort"), "stubs/n38.xml"});
	}

	private static String valor(Document xml, String id) throws Exception {
		// id goes inside a single-quoted XPath literal, so it must not contain an apostrophe; only
		// the first matching valor is read, and a missing parameter ends in NullPointerException.
		return XPathAPI.selectSingleNode(xml, "/n38/elementos/elemento/parametro[@id='" + id + "']/valor").getTextContent();
	}

	@Test
	public void daLaSesionYSusParametros() throws Exception {
		N38API api = new N38API(SESION);
		assertEquals(SESION, valor(api.n38ItemSesion(), "n38uidsesion"));
		assertArrayEquals(new String[] {"3"}, api.n38ItemSesion("n38idioma"));
		assertNull(api.n38ItemSesion("n38inexistente"));
		assertArrayEquals(new String[] {"comillas"}, api.n38ItemSesion("n38cita'\""));
	}

	@Test
	public void daLosElementosDelServidor() throws Exception {
		N38API api = new N38API(SESION);
		assertEquals("V55-IN-0008", valor(api.n38ItemSeguridad("V55-IN-0008"), "n38uidobjseguridad"));
		assertEquals("V55CDPRI", valor(api.n38ItemGrupoPuestos("V55GRUPO"), "n38uidpuesto"));
		assertEquals("V55GRUPO", valor(api.n38ItemPuestoGrupos("V55CDPRI"), "n38uidgrupo"));
		assertEquals("ED01", valor(api.n38ItemObtenerPuestos("n38uidpuesto=V55CDPRI"), "n38coedificio"));
		assertEquals("12345678", valor(api.n38ItemObtenerPersonas("dni=12345678"), "dni"));
	}

	@Test
	public void cadaSesionRecibeLosItemsDeSuPuesto() throws Exception {
		N38API api = new N38API(SESION);
		Document item = api.n38ItemSeguridad("V55-IN-0007");
		assertEquals("V55CDPRI", valor(item, "n38uidpuesto"));
		// assertSame expects the second request for the same object and session to return the
		// identical Document instance rather than a new parse.
		assertSame(item, api.n38ItemSeguridad("V55-IN-0007"));
		// The server filters security items by the puestos of the calling session, so OTRA_SESION
		// gets V55CDSEC; asking again with the first session must still give V55CDPRI, so the
		// cached item may not be shared across sessions.
		assertEquals("V55CDSEC", valor(new N38API(OTRA_SESION).n38ItemSeguridad("V55-IN-0007"), "n38uidpuesto"));
		assertEquals("V55CDPRI", valor(api.n38ItemSeguridad("V55-IN-0007"), "n38uidpuesto"));
	}

	@Test
	public void daElTokenDeLaAplicacion() throws Exception {
		assertEquals("true", valor(new N38APISesion().n38APISesionCrearApp("V55"), "n38crearsesionapp"));
		// una caida de la red al pedir el token no se guarda
		Protocol http = Protocol.getProtocol("http");
		// Replaces the http protocol of commons-httpclient with a socket factory in which every
		// method throws ConnectException, so any connection attempt fails; the finally block
		// restores the original so the later calls and tests reach the server again.
		Protocol.registerProtocol("http", new Protocol("http", (ProtocolSocketFactory) Proxy.newProxyInstance(N38APITest.class.getClassLoader(),
			new Class[] {ProtocolSocketFactory.class}, (proxy, metodo, args) -> { throw new ConnectException("sin red"); }), 80));
		try {
			assertNull(XlnetsUtils.getTokenAplicacion("V55"));
		} finally {
			Protocol.registerProtocol("http", http);
		}
		// After the failed attempt returned null, this call reaches the server, and the assertSame
		// that follows expects the token string to be cached from now on.
		String token = XlnetsUtils.getTokenAplicacion("V55");
		assertTrue(token.contains("n38crearsesionapp"));
		assertSame(token, XlnetsUtils.getTokenAplicacion("V55"));
	}

	@Test
	public void tomaLaSesionDeLaPeticion() throws Exception {
		// Attribute first: with all three present, the attribute SESION wins; with no attribute,
		// the parameter OTRA_SESION wins over the session value; an empty parameter is passed over
		// in favour of the HTTP session value.
		assertEquals(SESION, new N38API(peticion(SESION, OTRA_SESION, OTRA_SESION)).n38ItemSesion("n38uidsesion")[0]);
		assertEquals(OTRA_SESION, new N38API(peticion(null, OTRA_SESION, SESION)).n38ItemSesion("n38uidsesion")[0]);
		assertEquals(SESION, new N38API(peticion(null, "", SESION)).n38ItemSesion("n38uidsesion")[0]);
	}

	// Peticion con XLNetsIdSesion como atributo, como parametro y en la sesion HTTP
	private static HttpServletRequest peticion(final String atributo, final String parametro, final String enSesion) {
		// The session proxy returns enSesion from every method, whatever attribute name is asked
		// for.
		final HttpSession sesion = (HttpSession) Proxy.newProxyInstance(N38APITest.class.getClassLoader(),
			new Class[] {HttpSession.class}, (proxy, metodo, args) -> enSesion);
		// getAttribute gives atributo, getParameter gives parametro, and any other method,
		// getSession included, gives the session proxy.
		return (HttpServletRequest) Proxy.newProxyInstance(N38APITest.class.getClassLoader(),
			new Class[] {HttpServletRequest.class}, (proxy, metodo, args) ->
				metodo.getName().equals("getAttribute") ? atributo : metodo.getName().equals("getParameter") ? parametro : sesion);
	}

	@Test
	public void siElServidorRechazaRespondeLaCopiaEnDisco() throws Exception {
		// Deleting any old copy first means the rejected session has nothing on disk, so the first
		// call is expected to return null.
		new File("c:/datos/n38/cache/xmlSesiondesconocida.xml").delete();
		assertNull(new N38API("desconocida").n38ItemSesion());
		// Saves the document of SESION on disk under the id "desconocida"; the server still
		// rejects that id, so the next call must return this copy, whose n38uidsesion is SESION.
		XLNetsCache.addToDisk(XLNetsCache.RECURSO_XML_SESION, "desconocida", new N38API(SESION).n38ItemSesion());
		assertEquals(SESION, valor(new N38API("desconocida").n38ItemSesion(), "n38uidsesion"));
	}

	@Test
	public void xlnetsTestTerminaSinErrores() {
		// Passes as long as no exception escapes XLNetsTest.main.
		XLNetsTest.main(new String[0]);
	}
}
