/*
 * Carries a sign-in's outcome: the success flag, the service's error text and the member. Only the
 * flag and the member have setters.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * Reply of a sign-in. On a wrong PIN Member still tells whether the account is blocked.
 */
public class AuthenticateUserResponse {

	private boolean Success;
	private String ErrorMessage;
	private AppMember Member;

	public boolean getSuccess() {
		return Success;
	}

	public void setSuccess(boolean success) {
		Success = success;
	}

	public String getErrorMessage() {
		return ErrorMessage;
	}

	public AppMember getMember() {
		return Member;
	}

	public void setMember(AppMember member) {
		Member = member;
	}
}
