package kacang.util;

import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import kacang.Application;
import kacang.services.scheduling.JobSchedule;
import kacang.services.scheduling.JobTask;
import kacang.services.scheduling.JobTaskData;
import kacang.services.scheduling.SchedulingService;

/**
 * A utility to send emails in an application.
 */
public class Mailer
{
    /**
     * Keys of application properties read by sendEmailNow. The port is used only when it is
     * non-empty.
     */
    public static final String PROPERTY_SMTP_PORT = "util.mailer.port";
    public static final String PROPERTY_SMTP_SERVER = "util.mailer.smtp";
    public static final String PROPERTY_EMAIL_SENDER = "util.mailer.sender";

    public final static String JOB_GROUP = "SMTP Email";

    public Mailer()
    {
    }

    /**
     * Overloaded method <code>sendEmail(String, boolean, String, String, String, String, String, String)</code> with
     * CC and BCC set to null;
     * @param smtpServer
     * @param fromEmail
     * @param toEmail
     * @param subject
     * @param content
     * @return True if the email was scheduled, false if not.
     */
    public static boolean sendEmail(String smtpServer, boolean isHtml, String fromEmail, String toEmail, String subject, String content) {
        return sendEmail(smtpServer, isHtml, fromEmail, toEmail, null, null, subject, content);
    }

    /**
     * Schedules an email to the specified recipient to be sent in the background. If the smtpServer parameter
     * is null or empty, it will use the value of the <code>PROPERTY_SMTP_SERVER</code> property.
     * @param smtpServer The SMTP Server host to send the email through
     * @param fromEmail
     * @param toEmail
     * @param ccEmail
     * @param bccEmail
     * @param subject
     * @param content
     * @return True if successful, false if not.
     */
    public static boolean sendEmail(String smtpServer, boolean isHtml, String fromEmail, String toEmail, String ccEmail, String bccEmail, String subject, String content)
    {
        try {
          Log.getLog(Mailer.class).debug("Send email in background");

          // Each mail gets its own job name. The name is cut to 80 characters, and the
          // 12-character prefix leaves 68 for the UUID.
          String uuid = UuidGenerator.getInstance().getUuid();
          String jobName = "Send Email: "+uuid;
          if (jobName.length() > 80) {
              jobName = jobName.substring(0, 80);
          }
          JobSchedule jobSched = new JobSchedule(jobName, JobSchedule.SECONDLY);
          jobSched.setGroup(JOB_GROUP);
          jobSched.setStartTime(new Date());
          jobSched.setRepeatCount(0);

          JobTask jobTask = new MailerJobTask();
          jobTask.setName(jobName);
          jobTask.setGroup(JOB_GROUP);
          jobTask.setDescription(toEmail);

          JobTaskData jobTaskData = jobTask.getJobTaskData();
          // These keys are read back by MailerJobTask.execute and must match it. A blank
          // smtpServer is stored as it is, and the fallback to PROPERTY_SMTP_SERVER happens when
          // the job runs.
          jobTaskData.put("smtpServer", smtpServer);
          jobTaskData.put("fromEmail", fromEmail);
          jobTaskData.put("toEmail", toEmail);
          jobTaskData.put("ccEmail", ccEmail);
          jobTaskData.put("bccEmail", bccEmail);
          jobTaskData.put("subject", subject);
          jobTaskData.put("content", content);
          jobTaskData.put("isHtml", isHtml);
          jobTask.setJobTaskData(jobTaskData);

          SchedulingService scheduler = (SchedulingService)Application.getInstance().getService(SchedulingService.class);
          scheduler.deleteJobTask(jobTask);
          scheduler.scheduleJob(jobTask, jobSched);

          // True only means the job was scheduled. The result of the actual send is only logged by
          // MailerJobTask.
          return true;

        }
        catch (Exception ex) {
            // Any failure, including one from the scheduling service, is logged and turns into
            // false.
            Log.getLog(Mailer.class).error("Send email in background completed with error: "+ex.toString(), ex);
        }

        return false;
    }

    /**
     * Sends an email to the specified recipient. If the smtpServer parameter is null or empty, it
     * will use the value of the <code>PROPERTY_SMTP_SERVER</code> property.
     * @param smtpServer The SMTP Server host to send the email through
     * @param fromEmail
     * @param toEmail
     * @param ccEmail
     * @param bccEmail
     * @param subject
     * @param content
     * @return True if successful, false if not.
     */
    public static boolean sendEmailNow(String smtpServer, boolean isHtml, String fromEmail, String toEmail, String ccEmail, String bccEmail, String subject, String content)
    {
        Session mailSession = null;
        Properties props = null;

        MimeMessage msg = null;
        Address[] aEmailTo = null;

        long startTime = System.currentTimeMillis();
        try
        {
            Log.getLog(Mailer.class).debug("Send email is running");

            Application app = Application.getInstance();

            // A blank server or sender falls back to the application properties. If the sender
            // property is also missing, fromEmail stays null.
            if (smtpServer == null || smtpServer.trim().length() == 0)
            {
                smtpServer = app.getProperty(PROPERTY_SMTP_SERVER);
            }

            if (fromEmail == null || fromEmail.trim().length() == 0)
            {
                fromEmail = app.getProperty(PROPERTY_EMAIL_SENDER);
            }

            // make a new Session which contains the properties specified
            if (mailSession == null)
            {
                // The session's own properties, over the JVM-wide system properties, so each mail
                // keeps its own host and port.
                props = new Properties(System.getProperties());
                props.put("mail.smtp.host", smtpServer);
                String port = app.getProperty(PROPERTY_SMTP_PORT);
                if (port != null && !"".equals(port)) {
                    props.put("mail.smtp.port", port);
                }
                mailSession = Session.getInstance(props, null);
            }
            msg = new MimeMessage(mailSession);
            if (fromEmail != null) {
                msg.setFrom(new InternetAddress(fromEmail));
            }
            else {
                // With no sender given, JavaMail takes the From address from session properties
                // such as mail.from.
                msg.setFrom();
            }
            if (toEmail != null) {
                // toEmail, ccEmail and bccEmail may each hold a comma-separated list of addresses.
                aEmailTo = InternetAddress.parse(toEmail);
                msg.setRecipients(Message.RecipientType.TO, aEmailTo);
            }
            if (ccEmail != null)  {
                    aEmailTo = InternetAddress.parse(ccEmail);
                    msg.setRecipients(Message.RecipientType.CC, aEmailTo);
            }
            if (bccEmail != null) {
                aEmailTo = InternetAddress.parse(bccEmail);
                msg.setRecipients(Message.RecipientType.BCC, aEmailTo);
            }
            msg.setSubject(subject,"UTF8");
            if (isHtml) {
                msg.setContent(content,"text/html; charset=\"utf-8\"");
            }
            else {
                msg.setText(content,"UTF8" );
            }
            msg.setSentDate(new Date());

            Log.getLog(Mailer.class).debug("Sending email message ["+subject+"] sent to [" + toEmail + "]");
            // send it
            Transport.send(msg);

            Log.getLog(Mailer.class).debug("Send email completed successfully in "+(System.currentTimeMillis()-startTime)+"ms");

            return true;
        }
        catch (Exception ex)
        {
          // Errors, including unparsable addresses and SMTP failures, are logged and returned as
          // false, never thrown.
          Log.getLog(Mailer.class).error("Send email completed with error in "+(System.currentTimeMillis()-startTime)+"ms", ex);
        }

        return false;
    }

    /**
     * Whether the email address specified is valid.
     * @param email
     * @return True if valid, false if not.
     */

    public static boolean isValidEmail(String email) {
        if (email == null) return false;
        StringTokenizer st = new StringTokenizer(email, ",");
        if (!st.hasMoreTokens()) return false;
        while (st.hasMoreTokens()) {
            String eml = st.nextToken();
            eml = eml.trim();
            int i = eml.indexOf("@");
            if (i < 0) return false;
            i = eml.indexOf(".", i+1);
            if (i < 0) return false;
        }
        return true;
    }
}
