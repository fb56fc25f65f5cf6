package http;

import java.util.ArrayList;

/**
 * What MailFolder.fetch loads for each message: its flags, its MIME structure, the body parts
 * that are shown (BODY_SANE) or the whole message (BODY).
 */
public class FetchProfile extends ArrayList<FetchProfile.Item> {

	public enum Item {
		FLAGS,
		STRUCTURE,
		BODY_SANE,
		BODY
	}
}
