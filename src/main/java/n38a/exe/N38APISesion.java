package n38a.exe;

import n38.utils.XlnetsUtils;

import org.w3c.dom.Document;

/**
 * Component java que contiene los bloques de sesion de N38.
 */
public class N38APISesion {

    private String rutaXmlSesionUsuario=null;

    /**
     * Delegates to XlnetsUtils to obtain the application token document.
     */
    public Document n38APISesionCrearApp(String aplicacion){
        return XlnetsUtils.n38ItemTokenAplicacion(aplicacion);
    }
}
