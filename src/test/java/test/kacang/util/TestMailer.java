/*
 * Tests Mailer against a GreenMail SMTP server that setUp starts and tearDown stops around each
 * test. sendEmail delivers later, so its test polls for the messages, while sendEmailNow's
 * messages are checked as soon as it returns.
 */
package test.kacang.util;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import kacang.util.JUnitTestCase;
import kacang.util.Mailer;

public class TestMailer extends JUnitTestCase {
    private GreenMail greenMail;

    public void setUp() {
        greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
    }

    public void tearDown() {
        greenMail.stop();
    }

    public void testSendEmailThroughScheduler() throws Exception {
        // Two addresses in one comma-separated string; with no sender given, the From address is
        // kacang@localhost.
        assertTrue(Mailer.sendEmail(null, false, null, "alice@example.com, bob@example.com", "Hello", "The body"));
        // Polls every 100 ms, up to 150 times or about 15 seconds, until both copies arrive.
        for (int i = 0; i < 150 && greenMail.getReceivedMessages().length < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, greenMail.getReceivedMessages().length);
        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("Hello", message.getSubject());
        assertEquals("kacang@localhost", message.getFrom()[0].toString());
        // GreenMail keeps one copy per recipient, yet each copy lists both To addresses.
        assertEquals(2, message.getRecipients(Message.RecipientType.TO).length);
        assertEquals("The body", GreenMailUtil.getBody(message).trim());
    }

    public void testSendEmailNowWithCcAndBcc() throws Exception {
        assertTrue(Mailer.sendEmailNow(null, true, "sender@example.com", "to@example.com", "cc@example.com", "bcc@example.com",
                "Copies", "<b>Bold</b>"));
        MimeMessage[] messages = greenMail.getReceivedMessages();
        // One copy each for to, cc and bcc; no copy carries a Bcc header, and html true gives a
        // text/html body.
        assertEquals(3, messages.length);
        assertEquals("cc@example.com", messages[0].getRecipients(Message.RecipientType.CC)[0].toString());
        assertNull(messages[0].getRecipients(Message.RecipientType.BCC));
        assertTrue(messages[0].getContentType().startsWith("text/html"));
    }
}
