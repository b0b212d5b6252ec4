/*
 * Gson fills these fields by their exact names from the login reply. Afterwards only Pin and
 * AppMemberLoyalty change, through their setters.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * A member account. AppMemberLoyalty is filled in by the app, not by the login reply.
 */
public class AppMember {

	private String Name;
	private String Email;
	private String Pin;
	private boolean IsBlocked;
	private String SecurityQuestion;
	private AppMemberLoyalty AppMemberLoyalty;

	public String getName() {
		return Name;
	}

	public String getEmail() {
		return Email;
	}

	public String getPin() {
		return Pin;
	}

	/**
	 * The activities read the PIN from this member at each request, so a change here alters what
	 * they send next.
	 */
	public void setPin(String pin) {
		Pin = pin;
	}

	public boolean isIsBlocked() {
		return IsBlocked;
	}

	public String getSecurityQuestion() {
		return SecurityQuestion;
	}

	public AppMemberLoyalty getAppMemberLoyalty() {
		return AppMemberLoyalty;
	}

	public void setAppMemberLoyalty(AppMemberLoyalty appMemberLoyalty) {
		AppMemberLoyalty = appMemberLoyalty;
	}
}
