/*
 * Mutable holder of everything SimpleMailSender.sendHtmlMail reads: SMTP host and port, whether to
 * log in, the login, the sender and one recipient, and the subject and HTML body. Nothing is
 * checked here, and every field stays null, or false for validate, until its setter runs.
 */
package com.dorvonia.xwh.haoxue.util;

/**
 * 发送邮件所需的信息
 */
public class MailSenderInfo {
	private String mailServerHost;
	/**
	 * Kept as text because sendHtmlMail puts it straight into the mail.smtp.port property.
	 */
	private String mailServerPort;
	/**
	 * When true, sendHtmlMail sets mail.smtp.auth and logs in with userName and password; when
	 * false it never reads those two.
	 */
	private boolean validate;
	private String userName;
	private String password;
	private String fromAddress;
	private String toAddress;
	private String subject;
	private String content;

	public String getMailServerHost() {
		return mailServerHost;
	}

	public void setMailServerHost(String mailServerHost) {
		this.mailServerHost = mailServerHost;
	}

	public String getMailServerPort() {
		return mailServerPort;
	}

	public void setMailServerPort(String mailServerPort) {
		this.mailServerPort = mailServerPort;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
