/*
 * Stand-in for the maker's mail SDK, which no registry serves: sends through hutool's MailUtil,
 * with the SMTP account of config/mail.setting.
 */
package uml.tech.bigdata.sdkmail;

import cn.hutool.extra.mail.MailUtil;

import java.io.File;

public class MailSdk {

    /**
     * tos: one or more addresses, separated by commas or semicolons.
     */
    public void sendMail(String tos, String subject, String content, boolean isHtml, File[] files) {
        MailUtil.send(tos, subject, content, isHtml, files);
    }
}
