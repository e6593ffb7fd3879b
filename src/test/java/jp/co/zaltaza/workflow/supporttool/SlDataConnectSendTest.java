package jp.co.zaltaza.workflow.supporttool;

import static org.junit.Assert.assertEquals;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * smtp.gmail.com はテスト用 hosts ファイル(jdk.net.hosts.file)で 127.0.0.1 を指し、GreenMail が受ける。
 */
public class SlDataConnectSendTest {

	/**
	 * GreenMailRule starts this server before each test and stops it after, so port 587 must be
	 * free and users set in one test do not carry into the next.
	 */
	@Rule
	public GreenMailRule greenMail = new GreenMailRule(new ServerSetup(587, "127.0.0.1", "smtp"));

	@Test
	public void sendReachesEveryAddress() throws Exception {
		greenMail.setUser("sender@example.jp", "secret");
		SlDataConnect.send("sender@example.jp", "secret", new String[] { "a@one.example", "b@two.example" },
				"データ連携の通知", "本日のデータを受信しました。");
		for (String to : new String[] { "a@one.example", "b@two.example" }) {
			// 宛先ごとの受信箱に1通ずつ届く
			MailFolder inbox = greenMail.getManagers().getImapHostManager()
					.getInbox(greenMail.getUserManager().getUserByEmail(to));
			assertEquals(1, inbox.getMessageCount());
			MimeMessage mail = inbox.getMessages().get(0).getMimeMessage();
			assertEquals("データ連携の通知", mail.getSubject());
			// trim keeps the check independent of any trailing line break the text body picks up
			// in transfer.
			assertEquals("本日のデータを受信しました。", ((String) mail.getContent()).trim());
			// InternetAddress equality compares the address part, ignoring case, so the From
			// header must carry the login address.
			assertEquals(new InternetAddress("sender@example.jp"), mail.getFrom()[0]);
		}
	}

	/**
	 * Only the password differs from the registered one, so the failure must come from the SMTP
	 * login and leave send as AuthenticationFailedException.
	 */
	@Test(expected = AuthenticationFailedException.class)
	public void sendRefusesWrongPassword() throws Exception {
		greenMail.setUser("sender@example.jp", "secret");
		SlDataConnect.send("sender@example.jp", "wrong", new String[] { "a@one.example" }, "件名", "本文");
	}

}
