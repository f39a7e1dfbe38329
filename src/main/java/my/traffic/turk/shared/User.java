package my.traffic.turk.shared;

/**
 * The account a device logs in with. The server assigns user_id.
 */
public class User {
	private String username;
	private String password;
	/**
	 * Left at 0 by the constructor until the server assigns it.
	 */
	private long user_id;

	public User(String username, String password){
		this.username = username;
		this.password = password;
	}

	public long getUser_id(){
		return this.user_id;
	}
}
