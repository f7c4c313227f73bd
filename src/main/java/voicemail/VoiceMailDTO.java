/*
 * In the cache tests, vuWhenToForwardToVoiceMail 65537 gives unreachable and busy true and
 * unanswered false.
 */
package voicemail;

/**
 * A client's voice-mail settings (a vbVmUser row).
 */
public class VoiceMailDTO {
	public long accountID;
	public int status;
	public String voiceMailPassword;
	public boolean vuAutoDeleteOldMail;
	public boolean voiceMailWhenUnreachable;
	public boolean voiceMailWhenUnAnswered;
	public boolean voiceMailWhenBusy;
}
