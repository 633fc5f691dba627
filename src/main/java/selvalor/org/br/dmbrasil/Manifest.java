/*
 * Declares the custom C2D_MESSAGE permission name as a string constant.
 */
package selvalor.org.br.dmbrasil;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "selvalor.org.br.dmbrasil.permission.C2D_MESSAGE";
    }
}
