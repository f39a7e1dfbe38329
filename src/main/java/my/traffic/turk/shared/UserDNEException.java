/*
 * Declares a checked throwable type with no state beyond what Throwable provides.
 */
package my.traffic.turk.shared;

public class UserDNEException extends Throwable {

	/**
	 * Fixed serialization version, since Throwable is Serializable.
	 */
	private static final long serialVersionUID = 1L;

}
