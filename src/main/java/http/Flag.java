package http;

import javax.mail.Flags;

/**
 * Message flags as the mail server keeps them.
 */
public enum Flag {
	SEEN(Flags.Flag.SEEN),
	ANSWERED(Flags.Flag.ANSWERED),
	FLAGGED(Flags.Flag.FLAGGED),
	DELETED(Flags.Flag.DELETED),
	DRAFT(Flags.Flag.DRAFT);

	final Flags.Flag flag;

	Flag(Flags.Flag flag) {
		this.flag = flag;
	}
}
