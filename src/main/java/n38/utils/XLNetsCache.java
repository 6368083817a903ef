/*
 * Stores XML responses at two levels: an in-memory map shared by all threads through a
 * synchronized wrapper, and a copy on disk under a fixed cache directory. Both levels key on the
 * resource type joined to the resource key. So type itemSeguridad and key V55-IN-0008-s1 become
 * itemSeguridadV55-IN-0008-s1 in memory and c:/datos/n38/cache/itemSeguridadV55-IN-0008-s1.xml on
 * disk. add writes both levels, get reads only memory, and getFromDisk is the separate fallback
 * read. vaciar empties memory and leaves the files.
 */
package n38.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XLNetsCache {

	/**
	 * System logger
	 */
	private static final Log log = LogFactory.getLog(XLNetsCache.class); 
	
	// Extensión fichero
	private static final String EXTENSION_XML = ".xml";
	
	// Path disco
	private static final String PATH_CACHE_DISCO = "c:/datos/n38/cache/";
	
	// Tipos de recurso
	public static final String RECURSO_XML_SESION = "xmlSesion";
	public static final String RECURSO_ITEM_SEGURIDAD = "itemSeguridad";
	public static final String RECURSO_GRUPO_PUESTOS = "grupoPuestos";
	public static final String RECURSO_PUESTO_GRUPOS = "puestoGrupos";
	public static final String RECURSO_OBTENER_PUESTOS = "obtenerPuestos";
	public static final String RECURSO_OBTENER_PERSONAS = "obtenerPersonas";
    public static final String RECURSO_ITEM_TOKEN_APLICACION = "itemTokenAplicacion";
    public static final String RECURSO_TOKEN_APLICACION = "tokenAplicacion";
	
	// Cache XLNets
	private static final Map cacheXLNets = Collections.synchronizedMap(new HashMap());
	
	
	/**
	 * Busca el recurso dentro de la cache por la clave de correspondiente establecida en el parametro recursoXLNets
	 * @param recursoXLNets
	 * @return 	Objeto XML relacionado con la clave o null en caso contrario
	 */
	public static Object get(String tipoRecursoXLNets, String recursoXLNets) {
		// String.concat throws NullPointerException if either part is null, so both are required;
		// a miss returns null.
		return cacheXLNets.get(tipoRecursoXLNets.concat(recursoXLNets));

	}

	/**
	 * Agregar recurso a la cache de recursos de la aplicacion
	 * @param recursoXLNets
	 * @param objXLNets
	 */
	public static void add(String tipoRecursoXLNets, String recursoXLNets, Object objXLNets) {
		// Memory always takes the new object, but addToDisk keeps any file already written for
		// this key.
		cacheXLNets.put(tipoRecursoXLNets.concat(recursoXLNets), objXLNets);
		addToDisk(tipoRecursoXLNets, recursoXLNets, objXLNets);
	}
	
	/**
	 * Vacia la cache en memoria; las copias en disco se mantienen
	 */
	public static void vaciar() {
		cacheXLNets.clear();
	}
	
	public static Document getFromDisk(String tipoRecursoXLNets, String recursoXLNets) {
		
		StringBuffer pathBuffer = new StringBuffer();
		pathBuffer.append(PATH_CACHE_DISCO)
		.append(tipoRecursoXLNets)
		.append(recursoXLNets)
		.append(EXTENSION_XML);
		
		File fichero = new File(pathBuffer.toString());
		Document xml = null;
		// A key containing segments such as ../ can resolve outside the cache directory; such a
		// path is refused and null returned without opening the file.
		if (!estaDentroDeCache(fichero)) {
			log.error("Ruta fuera del directorio de cache: " + pathBuffer.toString());
			return xml;
		}
		try (FileInputStream fileInputStream = new FileInputStream(fichero)) {
			// A missing file surfaces as an IOException and a malformed one as a SAXException;
			// each is logged and yields null.
			xml = XmlUtils.fncCrearDoc(fileInputStream);
		} catch (IOException e) {
			log.error(e);
		} catch (ParserConfigurationException e) {
			log.error(e);
		} catch (SAXException e) {
			log.error(e);
		}
		return xml;
		
	}
	
	public static void addToDisk(String tipoRecursoXLNets, String recursoXLNets, Object objXLNets) {
		
		// path: <PATH_CACHE_DISCO><tipoRecurso><recursoXLNets>.xml
		StringBuffer pathBuffer = new StringBuffer();
		pathBuffer.append(PATH_CACHE_DISCO)
		.append(tipoRecursoXLNets)
		.append(recursoXLNets)
		.append(EXTENSION_XML);
		
		File fichero = new File(pathBuffer.toString());
		if (!estaDentroDeCache(fichero)) {
			log.error("Ruta fuera del directorio de cache: " + pathBuffer.toString());
			return;
		}
		// An existing file is never overwritten, so the disk keeps the first valid response stored
		// for a key; only Document objects are written.
		if (!fichero.exists()) {
			if (objXLNets instanceof Document) {
				XmlUtils.writeXmlFile((Document) objXLNets, pathBuffer.toString());
			}
		}
	}
	
	private static boolean estaDentroDeCache(File fichero) {
		try {
			// The trailing separator stops a sibling directory whose name merely starts with the
			// cache folder name from passing the prefix test.
			String base = new File(PATH_CACHE_DISCO).getCanonicalPath() + File.separator;
			return fichero.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			log.error(e);
			return false;
		}
	}
	

}
