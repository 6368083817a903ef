/*
 * Fetches XML documents from the XLNets web endpoints and puts a cache in front of each one. Every
 * item method follows the same order: look in the XLNetsCache memory map, otherwise send a GET
 * through realizarPeticionURL, and check with esXmlValido that the root element is n38. A valid
 * answer is stored in memory and on disk. An invalid or missing answer falls back to the copy on
 * disk, which may be null. Application tokens take a separate path: a form POST whose raw response
 * text is memoized per application in the tokens map.
 */
package n38.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * - Backend:
 * - Obtener xml inicio sesion xlnets
 * - Obtener xml respuesta item seguridad
 * - Si no hay respuesta o es erronea, obtener datos en la cache
 */
public class XlnetsUtils {
	
	/**
	 * System logger
	 */
	private static final Log log = LogFactory.getLog(XlnetsUtils.class); 
	

	/**
     * Tiempo de espera de conexion al realizar la peticion
     */
    private static final int TIMEOUT_IN_MILLISECONDS = 5000;
	
	/**
	 * Proxy settings and the base URL are read once from system properties when the class loads.
	 * The port must parse as an integer, or every request through realizarPeticionURL fails and
	 * returns null.
	 */
	private static final String PROXY_PORT = System.getProperty("xlnets.proxyPort", "1080");

	private static final String PROXY_HOST = System.getProperty("xlnets.proxyHost", "172.16.0.9");

	private static final String URL_XLNETS = System.getProperty("xlnets.url", "http://auth-gateway.example/n38a/");
	
	private XlnetsUtils() {}
	
	/**
	 * Tokens per application code, reached only through the synchronized getTokenAplicacion, which
	 * guards this plain HashMap.
	 */
	private static Map tokens = new HashMap(1);
	
	/**
	 * Synchronized, so concurrent first calls for one application send a single POST when it
	 * succeeds.
	 */
	public static synchronized String getTokenAplicacion(String codAplic) {
		// A null token from a failed POST is stored as null, so the next call sees no entry and
		// tries the POST again.
		if (tokens.get(codAplic) == null) {
			tokens.put(codAplic, obtenerTokenAplicacion(codAplic));			
		}
		return (String) tokens.get(codAplic);		
	}
	
	// Invocacion a xlNets utilizando la utilidad de Apache
	public static Document getXMLSesion(XLNetsSesionBean xlNetsSesionBean) {
		
		String idSesion = xlNetsSesionBean.getN38UidSesion();

		Document xml = (Document) XLNetsCache.get(XLNetsCache.RECURSO_XML_SESION, xlNetsSesionBean.getN38UidSesion());
		
		// The instanceof test also filters out the null that a cache miss returns.
		if (xml instanceof Document) {
			log.debug(new StringBuffer("Devolviendo XMLSesion ")
				.append(idSesion)
				.append(" almacenada")
				.toString());
			return xml;
		} else {
			log.debug("Devolviendo XMLSesion mediante petici\u00f3n a XLNets");
			Map mapaParametrosHeader = new HashMap();
			mapaParametrosHeader.put("Cookie", xlNetsSesionBean.getSesionCokies());
			// The session request has no query parameters; only the Cookie header identifies the
			// user.
			xml = realizarPeticionURL(URL_XLNETS + "N38servletSesionAPISesion.servPru", mapaParametrosHeader);
			if (esXmlValido(xml)) {
				XLNetsCache.add(XLNetsCache.RECURSO_XML_SESION, xlNetsSesionBean.getN38UidSesion(), xml);				
			} else {
				// The disk copy is returned even when it is null, for instance when this session
				// was never stored.
				xml = XLNetsCache.getFromDisk(XLNetsCache.RECURSO_XML_SESION, idSesion);
				log.debug(new StringBuffer("Recuperando XML del disco para el item de seguridad ")
				.append(idSesion)
				.toString());
			}
			return xml;
		}
		
	}
	
	public static Document getItemSeguridad(XLNetsSesionBean xlNetsSesionBean, String itemSeguridad) {

		log.debug("XlnetsUtils.getItemSeguridad()");
		// la respuesta depende del usuario: la clave lleva la sesion
		String clave = new StringBuffer(itemSeguridad).append("-").append(xlNetsSesionBean.getN38UidSesion()).toString();
		Document xml = (Document) XLNetsCache.get(XLNetsCache.RECURSO_ITEM_SEGURIDAD, clave);
		
		if (xml instanceof Document) { // existe un objeto relacionado con itemSeguridad y la sesion dentro de la cache
			log.debug(new StringBuffer("Devolviendo XML del item de seguridad ")
				.append(itemSeguridad)
				.append(" almacenado")
				.toString());
			return xml;
		} else {
			log.debug(new StringBuffer("Devolviendo XML del item de seguridad ")
					.append(itemSeguridad)
					.append(" mediante petici\u00f3n a XLNets")
					.toString());
			
			Map mapaParametrosHeader = new HashMap();
			Map mapaParametrosRequest = new HashMap();
			mapaParametrosHeader.put("Cookie", xlNetsSesionBean.getSesionCokies());
			// Values are sent exactly as written. The plus signs stand for spaces in the query
			// string, because realizarPeticionURL applies no URL encoding.
			mapaParametrosRequest.put("OBJSEGURIDAD", itemSeguridad);
			mapaParametrosRequest.put("Seguridad", "Obtener+Seguridad");
			xml = realizarPeticionURL(URL_XLNETS + "N38servletSeguridad.servPru", mapaParametrosHeader, mapaParametrosRequest);
			if (esXmlValido(xml)) {
				XLNetsCache.add(XLNetsCache.RECURSO_ITEM_SEGURIDAD, clave, xml);				
			} else {
				xml = XLNetsCache.getFromDisk(XLNetsCache.RECURSO_ITEM_SEGURIDAD, clave);
				log.debug(new StringBuffer("Recuperando XML del disco para el item de seguridad ")
				.append(itemSeguridad)
				.toString());
			}
			return xml;
		}
		
	}
	
	public static Document n38ItemGrupoPuestos(XLNetsSesionBean xlNetsSesionBean, String codGrupo) {

		log.debug("XlnetsUtils.n38ItemGrupoPuestos()");
		// Unlike the security item, this key holds only the group code, so one cached answer
		// serves every session regardless of whose cookie fetched it.
		Document xml = (Document) XLNetsCache.get(XLNetsCache.RECURSO_GRUPO_PUESTOS, codGrupo);
		
		if (xml instanceof Document) {
			log.debug(new StringBuffer("Devolviendo XML del grupo puestos  ")
				.append(codGrupo)
				.append(" almacenado")
				.toString());
			return xml;
		} else {
			
			Map mapaParametrosHeader = new HashMap();
			Map mapaParametrosRequest = new HashMap();
			mapaParametrosHeader.put("Cookie", xlNetsSesionBean.getSesionCokies());
			mapaParametrosRequest.put("GRUPOPUESTOS", codGrupo);
			mapaParametrosRequest.put("GrupoPuestos", "Obtener+los+Puestos+del+Grupo+de+Usuarios");
			xml = realizarPeticionURL(URL_XLNETS + "N38servletGrupoPuestos.servPru", mapaParametrosHeader, mapaParametrosRequest);
			
			if (esXmlValido(xml)) {
				XLNetsCache.add(XLNetsCache.RECURSO_GRUPO_PUESTOS, codGrupo, xml);				
			} else {
				xml = XLNetsCache.getFromDisk(XLNetsCache.RECURSO_GRUPO_PUESTOS, codGrupo);
				log.debug(new StringBuffer("Recuperando XML del disco para el grupo puestos ")
				.append(codGrupo)
				.toString());
			}
			return xml;
		}
		
	}
	
	public static Document n38ItemPuestoGrupos(XLNetsSesionBean xlNetsSesionBean, String codPuesto) {

		log.debug("XlnetsUtils.n38ItemPuestoGrupos()");
		// Keyed by the post code alone and shared across sessions, like the group lookup.
		Document xml = (Document) XLNetsCache.get(XLNetsCache.RECURSO_PUESTO_GRUPOS, codPuesto);
		
		if (xml instanceof Document) {
			log.debug(new StringBuffer("Devolviendo XML del puesto grupos  ")
				.append(codPuesto)
				.append(" almacenado")
				.toString());
			return xml;
		} else {
			
			Map mapaParametrosHeader = new HashMap();
			Map mapaParametrosRequest = new HashMap();
			mapaParametrosHeader.put("Cookie", xlNetsSesionBean.getSesionCokies());
			mapaParametrosRequest.put("PUESTO", codPuesto);
			mapaParametrosRequest.put("Puesto", "+Obtener+los+Grupos+a+los+que+pertenece+el+Puesto");
			xml = realizarPeticionURL(URL_XLNETS + "N38servletPuestoGrupos.servPru", mapaParametrosHeader, mapaParametrosRequest);
			
			if (esXmlValido(xml)) {
				XLNetsCache.add(XLNetsCache.RECURSO_PUESTO_GRUPOS, codPuesto, xml);				
			} else {
				xml = XLNetsCache.getFromDisk(XLNetsCache.RECURSO_PUESTO_GRUPOS, codPuesto);
				log.debug(new StringBuffer("Recuperando XML del disco para el puesto grupos ")
				.append(codPuesto)
				.toString());
			}
			return xml;
		}
		
	}
	
	public static Document n38ItemObtenerPuestos(XLNetsSesionBean xlNetsSesionBean, String codPuestos) {

		log.debug("XlnetsUtils.n38ItemObtenerPuestos()");
		// The whole criterion string, such as n38uidpuesto=V55CDPRI, is both the PUESTOS parameter
		// and the cache key.
		Document xml = (Document) XLNetsCache.get(XLNetsCache.RECURSO_OBTENER_PUESTOS, codPuestos);
		
		if (xml instanceof Document) {
			log.debug(new StringBuffer("Devolviendo XML del puesto  ")
				.append(codPuestos)
				.append(" almacenado")
				.toString());
			return xml;
		} else {
			
			Map mapaParametrosHeader = new HashMap();
			Map mapaParametrosRequest = new HashMap();
			mapaParametrosHeader.put("Cookie", xlNetsSesionBean.getSesionCokies());
			mapaParametrosRequest.put("PUESTOS", codPuestos);
			mapaParametrosRequest.put("Puestos", "Obtener+Puestos");
			xml = realizarPeticionURL(URL_XLNETS + "N38servletPuestos.servPru", mapaParametrosHeader, mapaParametrosRequest);
			
			if (esXmlValido(xml)) {
				XLNetsCache.add(XLNetsCache.RECURSO_OBTENER_PUESTOS, codPuestos, xml);				
			} else {
				xml = XLNetsCache.getFromDisk(XLNetsCache.RECURSO_OBTENER_PUESTOS, codPuestos);
				log.debug(new StringBuffer("Recuperando XML del disco para el puesto ")
				.append(codPuestos)
				.toString());
			}
			return xml;
		}
		
	}
	
	public static Document n38ItemObtenerPersonas(XLNetsSesionBean xlNetsSesionBean, String personas) {

		log.debug("XlnetsUtils.n38ItemObtenerPersonas()");
		// Same key scheme with the person criterion: for example, dni=12345678 is stored as
		// obtenerPersonasdni=12345678.
		Document xml = (Document) XLNetsCache.get(XLNetsCache.RECURSO_OBTENER_PERSONAS, personas);
		
		if (xml instanceof Document) {
			log.debug(new StringBuffer("Devolviendo XML del la persona  ")
				.append(personas)
				.append(" almacenado")
				.toString());
			return xml;
		} else {
			
			Map mapaParametrosHeader = new HashMap();
			Map mapaParametrosRequest = new HashMap();
			mapaParametrosHeader.put("Cookie", xlNetsSesionBean.getSesionCokies());
			mapaParametrosRequest.put("PERSONAS", personas);
			mapaParametrosRequest.put("Personas", "Obtener+Personas");
			xml = realizarPeticionURL(URL_XLNETS + "N38servletPersonas.servPru", mapaParametrosHeader, mapaParametrosRequest);
			
			
			if (esXmlValido(xml)) {
				XLNetsCache.add(XLNetsCache.RECURSO_OBTENER_PERSONAS, personas, xml);				
			} else {
				xml = XLNetsCache.getFromDisk(XLNetsCache.RECURSO_OBTENER_PERSONAS, personas);
				log.debug(new StringBuffer("Recuperando XML del disco para la persona ")
				.append(personas)
				.toString());
			}
			return xml;
		}
		
	}
	
	/**
	 * Sends the login request by GET with no session cookie, since the empty header map sets no
	 * Cookie. The result is cached per application name.
	 */
	public static Document n38ItemTokenAplicacion(String aplicacion) {

		log.debug("XlnetsUtils.n38ItemTokenAplicacion()");
		Document xml = (Document) XLNetsCache.get(XLNetsCache.RECURSO_ITEM_TOKEN_APLICACION, aplicacion);
		
		if (xml instanceof Document) {
			log.debug(new StringBuffer("Devolviendo el token de aplicaci\u00f3n de la aplicaci\u00f3n  ")
				.append(aplicacion)
				.append(" almacenado")
				.toString());
			return xml;
		} else {
			
			Map mapaParametrosRequest = new HashMap();
			mapaParametrosRequest.put("APLICACION", aplicacion);
			mapaParametrosRequest.put("Login+Aplicacion", "Login+Aplicacion");
			xml = realizarPeticionURL(URL_XLNETS + "N38servletLoginAplicacion", Collections.EMPTY_MAP, mapaParametrosRequest);
			
			
			if (esXmlValido(xml)) {
				XLNetsCache.add(XLNetsCache.RECURSO_ITEM_TOKEN_APLICACION, aplicacion, xml);				
			} else {
				xml = XLNetsCache.getFromDisk(XLNetsCache.RECURSO_ITEM_TOKEN_APLICACION, aplicacion);
				log.debug(new StringBuffer("Recuperando XML del disco el token de aplicaci\u00f3n para la aplicaci\u00f3n ")
				.append(aplicacion)
				.toString());
			}
			return xml;
		}
		
	}
	
	/**
	 * Accepts a document only when the XPath /n38 selects something, meaning the root element is
	 * named n38. Null, another root or an XPath error all give false.
	 */
	private static boolean esXmlValido(Document xml) {
		
		log.debug("XlnetsUtils.esXmlValido()");
		
		try {
			
			if (!(xml instanceof Document)) {
				return false;
			}
			
			NodeList nodeList = XPathAPI.selectNodeList(xml, "/n38");
		
			if (nodeList.getLength() != 0) {
				return true;
			} else {
				return false;
			}
			
		} catch (TransformerException e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Overload for requests without query parameters; passing null skips the query string.
	 */
	private static Document realizarPeticionURL(String ruta, Map headerProperties) {
    	return realizarPeticionURL(ruta, headerProperties, null);
    }
    
    @SuppressWarnings("unchecked")
	private static Document realizarPeticionURL(String ruta, Map headerProperties, Map requestProperties) {
    	Document doc = null;
        try {
        	// set Request Properties
        	StringBuffer rutaBuffer = new StringBuffer(ruta);
        	// Builds ruta?k1=v1&k2=v2 from the map with no URL encoding, so callers pass values
        	// already encoded. Keys and values come from two views of the same HashMap, which
        	// iterate in the same order, so each pair stays aligned. The order among pairs is not
        	// defined.
        	if ((requestProperties != null) && (!requestProperties.isEmpty())) {
        		rutaBuffer.append("?");
        		Set keys = requestProperties.keySet();
        		Collection values = requestProperties.values();
        		boolean primera = true;
        		for (Iterator itKeys = keys.iterator(),
        				itValues = values.iterator(); itKeys.hasNext(); ) {
        			
        			String strKey = (String) itKeys.next();
        			String strValue = (String) itValues.next();
        			
        			if (!primera) {
        				rutaBuffer.append("&");
        			} else {
        				primera = false;
        			}
        			rutaBuffer.append(strKey)
        				.append("=")
        				.append(strValue);
				}
        	}
            
            // This first GET goes through the configured proxy with the 5000 ms timeout; its
            // response body is not read, and the connection is released at once.
            HttpClient httpClient = new HttpClient();
            
            httpClient.setTimeout(TIMEOUT_IN_MILLISECONDS);

            HostConfiguration hostConfiguration = new HostConfiguration();
            hostConfiguration.setProxy(PROXY_HOST, Integer.parseInt(PROXY_PORT));
            
            httpClient.setHostConfiguration(hostConfiguration);
            
            GetMethod method = new GetMethod(rutaBuffer.toString());
            
            httpClient.executeMethod(method);
            method.releaseConnection();
            
            // The returned document comes from this second connection, which has separate connect
            // and read limits of 5000 ms each.
            URL url = new URL(rutaBuffer.toString());

            URLConnection urlConn = url.openConnection();
            urlConn.setConnectTimeout(TIMEOUT_IN_MILLISECONDS);
            urlConn.setReadTimeout(TIMEOUT_IN_MILLISECONDS);
            
        	// set Header Properties
    		Set keys = headerProperties.keySet();
    		// Every header entry, such as the Cookie, is copied onto the connection before it
    		// connects. A null map here would throw and make the call return null.
    		Collection values = headerProperties.values();
    		for (Iterator itKeys = keys.iterator(),
    				itValues = values.iterator(); itKeys.hasNext(); ) {
    			
    			String strKey = (String) itKeys.next();
    			String strValue = (String) itValues.next();
    			
    			urlConn.setRequestProperty(strKey, strValue);
    			
			}

    		String proxySet;
            String proxyHost;
            String proxyPort;
            
            // The JVM-wide http proxy properties are swapped in only for the connect call and then
            // put back. Locking the Properties object keeps other code that locks it from
            // interleaving. A property that was absent before is left as false or an empty string,
            // not removed.
            synchronized (System.getProperties()) {
            	proxySet = System.getProperties().getProperty("http.proxySet");
            	proxyHost = System.getProperties().getProperty("http.proxyHost");
            	proxyPort = System.getProperties().getProperty("http.proxyPort");
            	
            	System.getProperties().put("http.proxySet", "true");
            	System.getProperties().put("http.proxyHost", PROXY_HOST);
            	System.getProperties().put("http.proxyPort", PROXY_PORT);
            	
            	urlConn.connect();
            	
            	if (proxySet != null) {
            		System.getProperties().put("http.proxySet", proxySet);
            	} else {
            		System.getProperties().put("http.proxySet", "false");
            	}
            	if (proxyHost != null) {
            		System.getProperties().put("http.proxyHost", proxyHost);
            	} else {
            		System.getProperties().put("http.proxyHost", "");
            	}
            	if (proxyPort != null) {
            		System.getProperties().put("http.proxyPort", proxyPort);
            	} else {
            		System.getProperties().put("http.proxyPort", "");
            	}
            	
			}

            // The body is read after the properties are restored; any failure anywhere in this
            // method is printed and yields null.
            doc = XmlUtils.fncCrearDoc(urlConn.getInputStream());
            
            return doc;
        	
        } catch(Exception e) {
        	System.err.println(e);
        	e.printStackTrace();
        	doc = null; 
        }
    	return doc;
    }
    	
	/**
	 * Clears only the memory level; disk copies stay and still serve as the fallback.
	 */
	public static void destruirCacheXLNets() {
		XLNetsCache.vaciar();
	}
	
	
	/**
	 * Posts APLICACION and the login field as a form body. On HTTP 200 the response lines are
	 * joined without separators into the returned token. Any other status, or an HTTP or IO error,
	 * returns null, and the connection is released in every case.
	 */
	private static String obtenerTokenAplicacion(String codAplic) {
		log.debug("XlnetsUtils.obtenerTokenAplicacion()");
		// Hay que hacer un post
		String tokenAplicacion = null;
		HttpClient client = new HttpClient();
		client.setTimeout(TIMEOUT_IN_MILLISECONDS);
		PostMethod method = new PostMethod(URL_XLNETS + "N38servletLoginAplicacion");  
		       
		NameValuePair aplic = new NameValuePair("APLICACION",codAplic);
		NameValuePair extra = new NameValuePair("Login+Aplicacion","Login+Aplicacion");
		        
		NameValuePair[] parametros = {aplic, extra };
		method.setRequestBody(parametros);
		        
		try {      
			int statusCode = client.executeMethod(method);
		    if (HttpStatus.SC_OK == statusCode){
		    	InputStream stream = method.getResponseBodyAsStream();
		    	InputStreamReader reader = new InputStreamReader(stream);
		    	BufferedReader bufferedReader = new BufferedReader(reader);
		    	String linea = bufferedReader.readLine();
		    	
		    	StringBuffer buffer = new StringBuffer();
		    	while (linea!=null) {
					buffer.append(linea);
			    	linea = bufferedReader.readLine();
		    	}
		    	tokenAplicacion = buffer.toString();
		    	
		    	bufferedReader.close();
		    	reader.close();
		    	stream.close();
		    }
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			method.releaseConnection();
		}
		return tokenAplicacion;
		
	}
    
	/**
	 * Reads the text of the n38crearsesionapp valor inside the N38Sesion element. A missing node
	 * raises an exception inside the try and leaves the empty string, so the result is false
	 * unless the text is true, ignoring case.
	 */
	private static boolean isApplicationToken(String xml) {
		String s = "";
		
		try {
			NodeList selectNodeList = XmlUtils.selectNodeList(xml, "//n38/elementos/elemento[@subtipo=\"N38Sesion\"]/parametro[@id=\"n38crearsesionapp\"]/valor/text()");
			Node node = selectNodeList.item(0);
			s = node.getNodeValue();
			log.debug(new StringBuffer("nodeValue: ")
			.append(s)
			.toString());
		} catch (TransformerException e) {
		} catch (Exception e) {
		}
		return Boolean.parseBoolean(s);
	}

}
