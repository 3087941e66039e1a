/*
 * Exposes the app's push message permission name as a constant.
 */
package nl.obvorix.espria.intranet;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "nl.obvorix.espria.intranet.permission.C2D_MESSAGE";
	}
}
