/*
 * Runs one scheduled mail job. It reads the server, sender, recipients, subject, content and HTML
 * flag that Mailer.sendEmail stored in the job task data, then sends the mail at once through
 * Mailer.sendEmailNow. Success or failure is only logged at debug level, so a failed send ends the
 * job without an exception.
 */
package kacang.util;

import kacang.services.scheduling.BaseJob;
import kacang.services.scheduling.JobTaskExecutionContext;
import kacang.services.scheduling.SchedulingException;

public class MailerJobTask extends BaseJob
{
    Log log = Log.getLog(getClass());

    public MailerJobTask()
    {
    }

    public void execute(JobTaskExecutionContext context) throws SchedulingException
    {
        // These keys must match the ones Mailer.sendEmail puts into the job task data, so renaming
        // a key on only one side breaks the link between them.
        String smtpServer = context.getJobTaskData().getString("smtpServer");
        String fromEmail = context.getJobTaskData().getString("fromEmail");
        String toEmail = context.getJobTaskData().getString("toEmail");
        String ccEmail = context.getJobTaskData().getString("ccEmail");
        String bccEmail = context.getJobTaskData().getString("bccEmail");
        String subject = context.getJobTaskData().getString("subject");
        String content = context.getJobTaskData().getString("content");
        boolean isHtml = context.getJobTaskData().getBoolean("isHtml");

        log.debug("=== Sending email from " + fromEmail + " ===");
        // A null or blank server or sender is filled in here by sendEmailNow from the application
        // properties.
        boolean result = Mailer.sendEmailNow(smtpServer, isHtml, fromEmail, toEmail, ccEmail, bccEmail, subject, content);

        if (result)
            log.debug("=== Email sent successfully ===");
        else
            log.debug("=== Email could not be sent ===");
    }
}
