/*
 * Servidor N38 de prueba: sustituto sencillo del servidor de sesion y seguridad N38 (un servicio de
 * inicio de sesion) y de su proxy, solo para las pruebas y ejecuciones en esta maquina; no es el servidor real.
 * Escucha solo en 127.0.0.1 y responde a los servlets /n38a/ que llama XlnetsUtils, como proxy (URL absoluta)
 * y directamente, con los elementos del fichero de datos que cada peticion selecciona.
 * Arranque: java stubs/N38Server.java [puerto [fichero de datos]]   (8038 y stubs/n38.xml por defecto)
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class N38Server {

	private static final String RAIZ = "/n38a/";

	public static void main(String[] args) throws Exception {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8038;
		String datos = args.length > 1 ? args[1] : "stubs/n38.xml";
		NodeList lista = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(datos)).getElementsByTagName("elemento");
		final List<Element> elementos = new ArrayList<Element>();
		for (int i = 0; i < lista.getLength(); i++) {
			elementos.add((Element) lista.item(i));
		}
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext(RAIZ, intercambio -> responder(intercambio, elementos));
		servidor.start();
		System.out.println("N38Server en 127.0.0.1:" + puerto + " con " + datos);
	}

	private static void responder(HttpExchange intercambio, List<Element> elementos) throws IOException {
		String servlet = intercambio.getRequestURI().getPath().substring(RAIZ.length());
		String consulta = intercambio.getRequestURI().getRawQuery();
		if ("POST".equals(intercambio.getRequestMethod())) {
			consulta = new BufferedReader(new InputStreamReader(intercambio.getRequestBody(), "UTF-8")).readLine();
		}
		Map<String, String> parametros = new HashMap<String, String>();
		for (String par : (consulta == null ? "" : consulta).split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) {
				parametros.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
			}
		}
		String idSesion = null;
		String cookie = intercambio.getRequestHeaders().getFirst("Cookie");
		for (String galleta : (cookie == null ? "" : cookie).split(";")) {
			if (galleta.trim().startsWith("n38UidSesion=")) {
				idSesion = galleta.trim().substring("n38UidSesion=".length());
			}
		}
		List<Element> sesion = seleccionar(elementos, "N38Sesion", "n38uidsesion", idSesion);

		String clave;
		List<Element> respuesta;
		if (servlet.equals("N38servletLoginAplicacion")) {
			clave = parametros.get("APLICACION");
			respuesta = seleccionar(elementos, "N38Sesion", "n38uidaplicacion", clave);
			if (respuesta.isEmpty()) {
				rechazar(intercambio, servlet, 403, "aplicacion desconocida " + clave);
				return;
			}
		} else if (sesion.isEmpty()) {
			rechazar(intercambio, servlet, 403, "sesion desconocida " + idSesion);
			return;
		} else if (servlet.equals("N38servletSesionAPISesion.servPru")) {
			clave = idSesion;
			respuesta = sesion;
		} else if (servlet.equals("N38servletSeguridad.servPru")) {
			clave = parametros.get("OBJSEGURIDAD");
			List<Element> items = seleccionar(elementos, "N38ItemSeguridad", "n38uidobjseguridad", clave);
			respuesta = new ArrayList<Element>();
			for (String puesto : valores(sesion.get(0), "n38uidpuesto")) {
				respuesta.addAll(seleccionar(items, "N38ItemSeguridad", "n38uidpuesto", puesto));
			}
		} else if (servlet.equals("N38servletGrupoPuestos.servPru")) {
			clave = parametros.get("GRUPOPUESTOS");
			respuesta = seleccionar(elementos, "N38Puesto", "n38uidgrupo", clave);
		} else if (servlet.equals("N38servletPuestoGrupos.servPru")) {
			clave = parametros.get("PUESTO");
			respuesta = seleccionar(elementos, "N38Grupo", "n38uidpuesto", clave);
		} else if (servlet.equals("N38servletPuestos.servPru") || servlet.equals("N38servletPersonas.servPru")) {
			boolean puestos = servlet.equals("N38servletPuestos.servPru");
			clave = String.valueOf(parametros.get(puestos ? "PUESTOS" : "PERSONAS"));
			String[] filtro = clave.split("=", 2);
			respuesta = seleccionar(elementos, puestos ? "N38Puesto" : "N38Persona", filtro[0], filtro.length > 1 ? filtro[1] : null);
		} else {
			rechazar(intercambio, servlet, 404, "servlet desconocido");
			return;
		}
		System.out.println(servlet + " " + clave + ": " + respuesta.size() + " elementos");
		enviar(intercambio, 200, xml(respuesta));
	}

	// Elementos del subtipo con algun valor igual a "valor" en su parametro "id"
	private static List<Element> seleccionar(List<Element> lista, String subtipo, String id, String valor) {
		List<Element> seleccion = new ArrayList<Element>();
		for (Element elemento : lista) {
			if (elemento.getAttribute("subtipo").equals(subtipo) && valores(elemento, id).contains(valor)) {
				seleccion.add(elemento);
			}
		}
		return seleccion;
	}

	private static List<String> valores(Element elemento, String id) {
		List<String> valores = new ArrayList<String>();
		NodeList parametros = elemento.getElementsByTagName("parametro");
		for (int i = 0; i < parametros.getLength(); i++) {
			Element parametro = (Element) parametros.item(i);
			if (parametro.getAttribute("id").equals(id)) {
				NodeList lista = parametro.getElementsByTagName("valor");
				for (int j = 0; j < lista.getLength(); j++) {
					valores.add(lista.item(j).getTextContent());
				}
			}
		}
		return valores;
	}

	// <n38><elementos>...</elementos></n38> sin espacios entre etiquetas
	private static String xml(List<Element> seleccion) throws IOException {
		StringWriter salida = new StringWriter();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			for (Element elemento : seleccion) {
				transformer.transform(new DOMSource(elemento), new StreamResult(salida));
			}
		} catch (TransformerException e) {
			throw new IOException(e);
		}
		return ("<n38><elementos>" + salida + "</elementos></n38>").replaceAll(">\\s+<", "><");
	}

	private static void rechazar(HttpExchange intercambio, String servlet, int estado, String motivo) throws IOException {
		System.out.println(servlet + ": " + estado + ", " + motivo);
		enviar(intercambio, estado, motivo);
	}

	private static void enviar(HttpExchange intercambio, int estado, String cuerpo) throws IOException {
		byte[] bytes = cuerpo.getBytes("UTF-8");
		intercambio.getResponseHeaders().set("Content-Type", estado == 200 ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
		intercambio.sendResponseHeaders(estado, bytes.length);
		intercambio.getResponseBody().write(bytes);
		intercambio.close();
	}
}
