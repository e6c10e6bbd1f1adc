/*
 * Builds one HTML message from a MailSenderInfo and sends it over SMTP in the calling thread,
 * blocking until delivery succeeds or fails. Host and port must be set, because Properties rejects
 * null values with a NullPointerException.
 */
package com.dorvonia.xwh.haoxue.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 通过SMTP发送HTML格式的邮件，失败时抛出异常
 */
public class SimpleMailSender {
	public static void sendHtmlMail(final MailSenderInfo mailInfo) throws MessagingException {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", mailInfo.getMailServerHost());
		properties.put("mail.smtp.port", mailInfo.getMailServerPort());
		properties.put("mail.smtp.auth", mailInfo.isValidate() ? "true" : "false");
		Authenticator authenticator = null;
		// 需要身份验证时以用户名和密码登录
		if (mailInfo.isValidate()) {
			// Handed to the session only when login is required; with a null authenticator the
			// session sends without credentials.
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mailInfo.getUserName(), mailInfo.getPassword());
				}
			};
		}
		Session session = Session.getInstance(properties, authenticator);
		MimeMessage mailMessage = new MimeMessage(session);
		mailMessage.setFrom(new InternetAddress(mailInfo.getFromAddress()));
		// Exactly one To recipient; a malformed address raises AddressException, a
		// MessagingException, before anything is sent.
		mailMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(mailInfo.getToAddress()));
		mailMessage.setSubject(mailInfo.getSubject(), "UTF-8");
		mailMessage.setSentDate(new Date());
		// The UTF-8 charset here and on the subject keeps Chinese text intact in the message.
		mailMessage.setContent(mailInfo.getContent(), "text/html;charset=UTF-8");
		// Any connection, login or delivery failure comes back to the caller as a
		// MessagingException.
		Transport.send(mailMessage);
	}
}
