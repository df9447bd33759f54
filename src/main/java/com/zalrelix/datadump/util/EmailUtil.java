/*
 * Sends mail through Spring's JavaMailSender from static methods, so the bean copies its injected
 * values into static fields. At startup, init reads the default recipients from the mail_config
 * row whose code is MAIL_SEND_TO. The setters store the mail sender, use its username as the
 * sender address, and store an optional subject prefix. Each send method falls back to the default
 * recipients when none are given, prefixes the subject and passes the message to the sender. The
 * static methods work only after the bean has been initialized, because until then the fields are
 * null.
 */
package com.zalrelix.datadump.util;

import com.alibaba.fastjson.JSON;
import com.zalrelix.datadump.mapper.CustomMapper;

import java.util.List;
import java.util.Map;

import javax.activation.FileDataSource;
import javax.annotation.PostConstruct;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

/**
 * 邮件发送
 */
@Component
public class EmailUtil {

    private static final Logger log = LoggerFactory.getLogger(EmailUtil.class);

    @Autowired
    private  CustomMapper customMapper;

    private static JavaMailSender JAVA_MAIL_SENDER;
    private static String SEND_FROM;
    public static String[] SEND_TO;

    private static String SYS_NAME;

    @PostConstruct
    public void init(){
        // 拉取mail_config邮件配置中的收件人
        List<Map<String, Object>> list = customMapper.list("code,value", "mail_config", "code ='MAIL_SEND_TO'");
        // Only the first matching row is used. An empty result or a null value throws here, which
        // fails bean startup.
        String sendTo = list.get(0).get("value").toString();
        SEND_TO = sendTo.replaceAll(" ","").split(",");

    }

    /**
     * The default is empty, so subjects stay unprefixed when the property is unset.
     */
    @Value("${data-dump.name:}")
    public void setName(String name) {
        SYS_NAME = name;
    }

    @Autowired
    private void setJavaMailSender(JavaMailSender javaMailSender) {
        JAVA_MAIL_SENDER = javaMailSender;
        // The cast requires the injected sender to be a JavaMailSenderImpl, and its login username
        // becomes the From address.
        SEND_FROM = ((JavaMailSenderImpl) javaMailSender).getUsername();
    }

    /**
     * Sends the text as an HTML body. Only MessagingException is caught and logged, so runtime
     * errors thrown by send still reach the caller.
     */
    public static void sendMime(String subject, String text, String... to) {
        try {
            if (ArrayUtils.isEmpty(to)) {
                to = SEND_TO;
            }
            log.info("send to {}", JSON.toJSONString(to));
            MimeMessage message = JAVA_MAIL_SENDER.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(message);
            helper.setFrom(SEND_FROM);
            helper.setTo(to);
            helper.setSubject(subjectName(subject));
            helper.setText(text, true);
            JAVA_MAIL_SENDER.send(message);
        } catch (MessagingException e) {
            log.error("send mine email error",e);
        }

    }

    /**
     * The html flag chooses between an HTML and a plain body. Every Throwable is caught and
     * logged, so a failed send or a missing file never reaches the caller.
     */
    public static void sendMimeWithFile(String subject, String text, boolean html, List<String> filePath,String... to) {
        try {
            if (ArrayUtils.isEmpty(to)) {
                to = SEND_TO;
            }
            log.info("send to {}", JSON.toJSONString(to));
            MimeMessage message = JAVA_MAIL_SENDER.createMimeMessage();
            // The multipart flag is required, or addAttachment fails.
            MimeMessageHelper helper = new MimeMessageHelper(message,true);
            helper.setFrom(SEND_FROM);
            helper.setTo(to);
            helper.setSubject(subjectName(subject));
            helper.setText(text, html);
            if (CollectionUtils.isNotEmpty(filePath)) {
                for (String path: filePath) {
                    FileDataSource fileDataSource = new FileDataSource(path);
                    // Each attachment is named after the last part of its path, so two paths
                    // ending in the same file name give duplicate names.
                    helper.addAttachment(fileDataSource.getName(),fileDataSource);
                }
            }
            JAVA_MAIL_SENDER.send(message);
        } catch (Throwable e) {
            log.error("send mine email error",e);
        }

    }

    /**
     * Plain text without a try block, so any send failure propagates to the caller.
     */
    public static void send(String subject, String text, String... to) {
        if (ArrayUtils.isEmpty(to)) {
            to = SEND_TO;
        }
        log.info("send to {}", JSON.toJSONString(to));
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(SEND_FROM);
        message.setTo(to);
        message.setSubject(subjectName(subject));
        message.setText(text);
        JAVA_MAIL_SENDER.send(message);
    }

    /**
     * With SYS_NAME "dump" and subject "done", the result is "dump done". A blank name returns the
     * subject unchanged.
     */
    private static String subjectName(String subject) {
        if (StringUtils.isNotBlank(SYS_NAME)) {
            return SYS_NAME + " " + subject;
        }
        return subject;
    }



}
