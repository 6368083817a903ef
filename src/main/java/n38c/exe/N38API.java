/*
 * Wraps an XLNets session identifier and answers security, position, person and session queries.
 * Each query fetches the session bean for that identifier and passes it to XlnetsUtils, which
 * returns a DOM document. The string and request constructors clear the XLNets cache before
 * storing the identifier. The string form of n38ItemSesion runs an XPath query over the session
 * XML and returns the text values it finds, while several query methods only throw
 * IllegalArgumentException.
 */
package n38c.exe;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.transform.TransformerException;

import n38.utils.XLNetsSesionBean;
import n38.utils.XlnetsUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acceso a los items de seguridad y sesion de N38 a traves de XLNets.
 */
public class N38API {

    /**
     * Set only by the request constructor; the other constructors leave it null.
     */
    private HttpServletRequest request;
    private static final Log log = LogFactory.getLog(N38API.class);
    /**
     * Passed to XLNetsSesionBean.getInstance by every query method; the Document constructor never
     * assigns it, so it stays null there.
     */
    private String idSesion;

    public N38API( String xlnetsIdSesion ) {
	// Logs only whether the identifier is blank, never its value.
	log.debug("ID session " + (StringUtils.isBlank(xlnetsIdSesion) ? "(vacio)" : "(recibido)"));
	XlnetsUtils.destruirCacheXLNets();
	idSesion = xlnetsIdSesion;
	request = null;
    }

    /**
     * Looks for the identifier in a fixed order: request attribute, then request parameter, then
     * session attribute, moving on only while the value is blank. For example, an attribute of "
     * " and a parameter of "abc" yield "abc".
     */
    public N38API( HttpServletRequest req ) {
	this.request = req;

	String xlnetsIdSesion = (String) request.getAttribute("XLNetsIdSesion");

	if( StringUtils.isBlank(xlnetsIdSesion) ) {
	    xlnetsIdSesion = request.getParameter("XLNetsIdSesion");
	}

	if(StringUtils.isBlank(xlnetsIdSesion)){
	// With no argument, getSession returns the current session or creates a new one.
	HttpSession session = request.getSession();

	if( session != null ) {
	    xlnetsIdSesion = (String) session.getAttribute("XLNetsIdSesion");
	    }
	}

	log.debug("ID session " + (StringUtils.isBlank(xlnetsIdSesion) ? "(vacio)" : "(recibido)"));

	XlnetsUtils.destruirCacheXLNets();
	idSesion = xlnetsIdSesion;
    }

    public N38API( Document xml ) {
	request = null;
    }

    public Document n38ItemSeguridad( String item ){
	log.debug("N38API.n38ItemSeguridad()" + item);
	XLNetsSesionBean xlnetsSesionBean = XLNetsSesionBean.getInstance(idSesion);
	return XlnetsUtils.getItemSeguridad(xlnetsSesionBean, item);
    }

    public Document n38ItemGrupoPuestos( String parametro ){
	log.debug("N38API.n38ItemGrupoPuestos()" + parametro);
	XLNetsSesionBean xlnetsSesionBean = XLNetsSesionBean.getInstance(idSesion);
	return XlnetsUtils.n38ItemGrupoPuestos(xlnetsSesionBean, parametro);
    }

    public Document n38ItemPuestoGrupos( String parametro ){
	log.debug("N38API.n38ItemPuestoGrupos()" + parametro);
	XLNetsSesionBean xlnetsSesionBean = XLNetsSesionBean.getInstance(idSesion);
	return XlnetsUtils.n38ItemPuestoGrupos(xlnetsSesionBean, parametro);
    }

    public Document n38ItemObtenerPuestos( String parametro ){
	log.debug(new StringBuffer("N38API.n38ItemObtenerPuestos()")
		      .append(parametro).toString());
	XLNetsSesionBean xlnetsSesionBean = XLNetsSesionBean.getInstance(idSesion);
	return XlnetsUtils.n38ItemObtenerPuestos(xlnetsSesionBean, parametro);
    }

    public Document n38ItemObtenerPersonas( String parametro ){
	log.debug(new StringBuffer("N38API.n38ItemObtenerPersonas()")
		      .append(parametro).toString());
	XLNetsSesionBean xlnetsSesionBean = XLNetsSesionBean.getInstance(idSesion);
	return XlnetsUtils.n38ItemObtenerPersonas(xlnetsSesionBean, parametro);
    }

    public Document n38ItemObtenerAutorizacion( String item ){
	// Throws for every input; n38ItemObtenerEdificios and n38ItemOrganizacion do the same.
	throw new IllegalArgumentException("No implementado");
    }

    public Document n38ItemSesion(){
	log.debug("N38API.n38ItemSesion()");
	XLNetsSesionBean xlnetsSesionBean = XLNetsSesionBean.getInstance(idSesion);
	return XlnetsUtils.getXMLSesion(xlnetsSesionBean);
    }

    /*
    Metodo que recupera la información necesaria de la sesión
    para las aplicaciones que lo necesiten.
    La información devuelta depende del parametro.
    */
    public String[] n38ItemSesion(String parametro)
    {
      log.debug("N38API.n38ItemSesion(String)");
      XLNetsSesionBean xlnetsSesionBean=XLNetsSesionBean.getInstance(idSesion);
      Document xmlSesion=XlnetsUtils.getXMLSesion(xlnetsSesionBean);
      StringBuffer xpathBuffer=new StringBuffer();
      // Matches parametro elements whose id equals the argument after whitespace normalization.
      // For example, "dni" gives /n38/elementos/elemento/parametro[normalize-space(@id)='dni'].
      xpathBuffer.append("/n38/elementos/elemento/parametro[normalize-space(@id)=")
                 .append(literalXPath(parametro)).append("]");
      // Stays null when nothing matches or the XPath evaluation fails, so callers get null rather
      // than an empty array.
      String[] parametros=null;

      try
      {
         NodeList listaNodos=XPathAPI.selectNodeList(xmlSesion,xpathBuffer.toString());
         int numNodos=listaNodos.getLength();
        
         if (numNodos!=0)
         {
           parametros=new String[numNodos];

            for(int i=0; i<numNodos; i++)
            {
              Node nodo = listaNodos.item(i);    
              // Reads the value from the first child's first child, so each matched parametro
              // needs that nesting for the value to be found.
              parametros[i]= nodo.getFirstChild().getFirstChild().getNodeValue();      
            }
         }else
             log.error("No se ha podido obtener el parámetro "+parametro+" del XML de Sesión");

      }catch (TransformerException e)
       {
        log.error("Se ha producido un error al obtener el parametro "+parametro+"del XML de Sesion");
        log.error(e);
       }

       return parametros;

    }

    // Construye un literal XPath seguro aunque el valor contenga comillas
    private static String literalXPath(String valor)
    {
      // String.valueOf turns a null argument into the text "null", which is then searched for
      // literally.
      String texto=String.valueOf(valor);
      // With no apostrophe, single quotes can delimit the value unchanged.
      if (texto.indexOf('\'')<0)
        return "'"+texto+"'";
      // With apostrophes but no double quote, double quotes delimit it instead.
      if (texto.indexOf('"')<0)
        return "\""+texto+"\"";
      // With both kinds of quote, the value is split at each apostrophe and rejoined with concat.
      // For example, O'Neil "x" becomes concat('O',"'",'Neil "x"').
      return "concat('"+StringUtils.replace(texto,"'","',\"'\",'")+"')";
    }


    public Document n38ItemObtenerEdificios( String item ){
	throw new IllegalArgumentException("No implementado");
    }

    public Document n38ItemOrganizacion( N38Estructura n38Estructura ){
	throw new IllegalArgumentException("No implementado");
    }
}
