package n38.utils;

/**
 * Sesion de XLNets de un usuario: su identificador y la cookie que la lleva al servidor N38.
 */
public class XLNetsSesionBean {

	private static final String NOMBRE_COOKIE_SESION = "n38UidSesion";

	private String n38UidSesion;

	private XLNetsSesionBean(String n38UidSesion) {
		this.n38UidSesion = n38UidSesion;
	}

	public static XLNetsSesionBean getInstance(String n38UidSesion) {
		return new XLNetsSesionBean(n38UidSesion);
	}

	public String getN38UidSesion() {
		return n38UidSesion;
	}

	/**
	 * Gives a single name=value pair for the Cookie header, e.g. n38UidSesion=1234277420413; a
	 * null id gives n38UidSesion=null.
	 */
	public String getSesionCokies() {
		return new StringBuffer(NOMBRE_COOKIE_SESION)
			.append("=")
			.append(n38UidSesion)
			.toString();
	}
}
