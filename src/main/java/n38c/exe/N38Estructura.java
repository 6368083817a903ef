package n38c.exe;

/**
 * Estructura organizativa de N38, parametro de N38API.n38ItemOrganizacion (no implementado).
 */
public class N38Estructura {
}
