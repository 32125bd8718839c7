/*
 * Static client methods call a remote REST service about security questions and answers, password
 * changes and e-mail-based password requests, and return each response body as a String. Every
 * method follows the same path: read an endpoint from the rest_service bundle, add appid and
 * version, append each non-empty argument, compute an access token from the secret and that URL,
 * append it as access_token, then send the request with a new commons-httpclient HttpClient.
 * Configuration lives in static fields filled once when the class loads. Failures are printed and
 * returned as null, so callers must treat null as an error.
 */
package com.dalrono.rc2p.members;

import com.dalrono.rc2p.utils.MD5URLEncoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;

public class PasswordService {
	/**
	 * Both bundles load once during class initialization; if app or rest_service, or any key read
	 * below, is missing, getBundle or getString throws MissingResourceException and class
	 * initialization fails, so no method here can run.
	 */
	private static ResourceBundle appBundle = PropertyResourceBundle
			.getBundle("app");
	private static ResourceBundle restBundle = PropertyResourceBundle
			.getBundle("rest_service");

	/**
	 * APPID and VERSION go into every request URL as plain text, while SECRET is never sent and is
	 * only passed to MD5URLEncoder.getAccessToken together with the URL.
	 */
	private static String appid = appBundle.getString("APPID");
	private static String version = appBundle.getString("VERSION");
	private static String secret = appBundle.getString("SECRET");
	
	/**
	 * 获取安全保护的问题
	 */
	public static String getAnswers() {
		String result = null;
		// With no user input, the token covers just the base URL plus appid and version;
		// access_token is appended after hashing because it cannot be part of what it covers.
		String url = restBundle.getString("SERVICE_ANSWERS");
		url = url + "?appid=" + appid + "&version=" + version;
		String hashcode = MD5URLEncoder.getAccessToken(secret, url);
		url = url + "&access_token=" + hashcode;
		GetMethod get = new GetMethod(url);
		HttpClient client = new HttpClient();
		try {
			// HTTP and I/O errors are printed and swallowed, leaving result null; the status code
			// is never checked, so an error response body is returned like a successful one.
			client.executeMethod(get);
			result = get.getResponseBodyAsString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 设置安全保护问题的回答
	 * @param questionId1     安全保护问题1的ID
	 * @param questionId2     安全保护问题2的ID
	 * @param questionId3     安全保护问题3的ID
	 * @param answer1         安全保护问题1的答案
	 * @param answer2         安全保护问题2的答案
	 * @param answer3         安全保护问题3的答案
	 * @param sessionId       登录会话ID
	 */
	public static String addAnswers(String questionId1, String questionId2, String questionId3, String answer1, String answer2, String answer3, String sessionId) {
		String result = null;
		// addAnswers, updateAnswers and getUserAnswers share this endpoint and differ only in
		// verb: POST here, PUT in updateAnswers, GET in getUserAnswers.
		String url = restBundle.getString("SERVICE_USERANSWERS");
		url = url + "?appid=" + appid + "&version=" + version;
		// signedParams holds raw values for the token and requestParams holds what is sent; they
		// differ only for answers, which are URL-encoded in requestParams. For example, answer1 "a
		// b" adds "&answer1=a b" to signedParams and "&answer1=a+b" to requestParams, so the token
		// matches the decoded values rather than the URL text.
		String signedParams = "";
		String requestParams = "";
		try {
			// A null or empty argument is left out of both strings, so it is neither sent nor
			// signed, and the two strings stay in step.
			if (null != questionId1 && !"".equals(questionId1)) {
				// Question IDs and sessionId are appended unencoded to both strings, so for them
				// the signed and sent text are identical.
				signedParams += "&questionId1=" + questionId1;
				requestParams += "&questionId1=" + questionId1;
			}
			if (null != questionId2 && !"".equals(questionId2)) {
				signedParams += "&questionId2=" + questionId2;
				requestParams += "&questionId2=" + questionId2;
			}
			if (null != questionId3 && !"".equals(questionId3)) {
				signedParams += "&questionId3=" + questionId3;
				requestParams += "&questionId3=" + questionId3;
			}
			if (null != answer1 && !"".equals(answer1)) {
				signedParams += "&answer1=" + answer1;
				requestParams += "&answer1=" + URLEncoder.encode(answer1,"UTF-8");
			}
			if (null != answer2 && !"".equals(answer2)) {
				signedParams += "&answer2=" + answer2;
				requestParams += "&answer2=" + URLEncoder.encode(answer2,"UTF-8");
			}
			if (null != answer3 && !"".equals(answer3)) {
				signedParams += "&answer3=" + answer3;
				requestParams += "&answer3=" + URLEncoder.encode(answer3,"UTF-8");
			}
			if (null != sessionId && !"".equals(sessionId)) {
				signedParams += "&sessionId=" + sessionId;
				requestParams += "&sessionId=" + sessionId;
			}
			// The token covers the base URL plus the unencoded parameters; access_token is
			// appended last and is outside the hashed text.
			String hashcode = MD5URLEncoder.getAccessToken(secret, url + signedParams);
			url = url + requestParams + "&access_token=" + hashcode;
			// Every value travels in the query string; no request body is set on this POST.
			PostMethod post = new PostMethod(url);
			HttpClient client = new HttpClient();
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 修改安全保护问题的回答
	 * @param questionId1     安全保护问题1的ID
	 * @param questionId2     安全保护问题2的ID
	 * @param questionId3     安全保护问题3的ID
	 * @param answer1         安全保护问题1的答案
	 * @param answer2         安全保护问题2的答案
	 * @param answer3         安全保护问题3的答案
	 * @param sessionId       登录会话ID
	 */
	public static String updateAnswers(String questionId1, String questionId2, String questionId3, String answer1, String answer2, String answer3, String sessionId) {
		String result = null;
		// Builds exactly the same signed query as addAnswers, argument by argument, but sends it
		// with PUT.
		String url = restBundle.getString("SERVICE_USERANSWERS");
		url = url + "?appid=" + appid + "&version=" + version;
		String signedParams = "";
		String requestParams = "";
		try {
			if (null != questionId1 && !"".equals(questionId1)) {
				signedParams += "&questionId1=" + questionId1;
				requestParams += "&questionId1=" + questionId1;
			}
			if (null != questionId2 && !"".equals(questionId2)) {
				signedParams += "&questionId2=" + questionId2;
				requestParams += "&questionId2=" + questionId2;
			}
			if (null != questionId3 && !"".equals(questionId3)) {
				signedParams += "&questionId3=" + questionId3;
				requestParams += "&questionId3=" + questionId3;
			}
			if (null != answer1 && !"".equals(answer1)) {
				signedParams += "&answer1=" + answer1;
				requestParams += "&answer1=" + URLEncoder.encode(answer1,
						"UTF-8");
			}
			if (null != answer2 && !"".equals(answer2)) {
				signedParams += "&answer2=" + answer2;
				requestParams += "&answer2=" + URLEncoder.encode(answer2,
						"UTF-8");
			}
			if (null != answer3 && !"".equals(answer3)) {
				signedParams += "&answer3=" + answer3;
				requestParams += "&answer3=" + URLEncoder.encode(answer3,
						"UTF-8");
			}
			if (null != sessionId && !"".equals(sessionId)) {
				signedParams += "&sessionId=" + sessionId;
				requestParams += "&sessionId=" + sessionId;
			}
			String hashcode = MD5URLEncoder.getAccessToken(secret, url
					+ signedParams);
			url = url + requestParams + "&access_token=" + hashcode;
			PutMethod put = new PutMethod(url);
			HttpClient client = new HttpClient();
			client.executeMethod(put);
			result = put.getResponseBodyAsString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取用户的安全保护问题
	 * @param loginName       登录名
	 */
	public static String getUserAnswers(String loginName) {
		String result = null;
		// Only loginName is sent here, with no sessionId; it is signed raw and sent URL-encoded.
		String url = restBundle.getString("SERVICE_USERANSWERS");
		url = url + "?appid=" + appid + "&version=" + version;
		String signedParams = "";
		String requestParams = "";
		try {
			// If loginName is null or empty, the request carries only appid, version and
			// access_token.
			if (null != loginName && !"".equals(loginName)) {
				signedParams += "&loginName=" + loginName;
				requestParams += "&loginName=" + URLEncoder.encode(loginName, "UTF-8");
			}
			String hashcode = MD5URLEncoder.getAccessToken(secret, url
					+ signedParams);
			url = url + requestParams + "&access_token=" + hashcode;

			GetMethod get = new GetMethod(url);
			HttpClient client = new HttpClient();
			client.executeMethod(get);
			result = get.getResponseBodyAsString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 验证安全保护问题答案是否正确
	 * @param loginName      登录名
	 * @param sessionId      登录会话ID
	 * @param questionId     安全保护问题的ID
	 * @param answer         安全保护问题的答案
	 */
	public static String validateAnswers(String loginName,String sessionId,String questionId, String answer) {
		String result = null;
		// Takes a single questionId and answer per call rather than the three slots used by
		// addAnswers and updateAnswers.
		String url = restBundle.getString("SERVICE_VALIDATE_USERANSWERS");
		url = url + "?appid=" + appid + "&version=" + version;
		String signedParams = "";
		String requestParams = "";
		try {
			if (null != loginName && !"".equals(loginName)) {
				signedParams += "&loginName=" + loginName;
				requestParams += "&loginName=" + URLEncoder.encode(loginName,"UTF-8");
			}
			if (null != sessionId && !"".equals(sessionId)) {
				signedParams += "&sessionId=" + sessionId;
				requestParams += "&sessionId=" + sessionId;
			}
			if (null != questionId && !"".equals(questionId)) {
				signedParams += "&questionId=" + questionId;
				requestParams += "&questionId=" + questionId;
			}
			if (null != answer && !"".equals(answer)) {
				signedParams += "&answer=" + answer;
				requestParams += "&answer=" + URLEncoder.encode(answer,"UTF-8");
			}
			String hashcode = MD5URLEncoder.getAccessToken(secret, url + signedParams);
			url = url + requestParams + "&access_token=" + hashcode;

			GetMethod get = new GetMethod(url);
			HttpClient client = new HttpClient();
			client.executeMethod(get);
			result = get.getResponseBodyAsString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// This method catches Exception rather than IOException, so runtime exceptions thrown
			// inside the try also end in a null result instead of propagating.
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 修改用户的密码
	 * @param loginName           登录名
	 * @param sessionId           登录会话ID
	 * @param password             用户密码
	 */
	public static String updateUserPassword(String loginName,String sessionId,String password) {
		String result = null;
		// The password is signed raw but sent URL-encoded in the query string of a POST with no
		// body.
		String url = restBundle.getString("SERVICE_PASSWORD");
		url = url + "?appid=" + appid + "&version=" + version;
		String signedParams = "";
		String requestParams = "";
		try {
			if (null != loginName && !"".equals(loginName)) {
				signedParams += "&loginName=" + loginName;
				requestParams += "&loginName=" + URLEncoder.encode(loginName,"UTF-8");
			}
			if (null != sessionId && !"".equals(sessionId)) {
				signedParams += "&sessionId=" + sessionId;
				requestParams += "&sessionId=" + sessionId;
			}
			// An empty password is dropped rather than sent, so the request then carries only
			// loginName and sessionId.
			if (null != password && !"".equals(password)) {
				signedParams += "&password=" + password;
				requestParams += "&password=" + URLEncoder.encode(password,"UTF-8");
			}
			String hashcode = MD5URLEncoder.getAccessToken(secret, url + signedParams);
			url = url + requestParams + "&access_token=" + hashcode;

			PostMethod post = new PostMethod(url);
			HttpClient client = new HttpClient();
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 通过邮件找回密码
	 * @param sessionId      登录会话ID
	 * @param loginName      登录名
	 * @param email          邮箱地址
	 */
	public static String emailFindPassword(String sessionId,String loginName,String email) {
		String result = null;
		String signedParams = "";
		String requestParams = "";
		String url = restBundle.getString("SERVICE_PASSWORD_EMAIL");
		url = url + "?appid=" + appid + "&version=" + version;
		// The sessionId step is placed before the try because it cannot throw; the loginName and
		// email steps follow inside the try because URLEncoder.encode declares
		// UnsupportedEncodingException.
		if (null != sessionId && !"".equals(sessionId)) {
			signedParams += "&sessionId=" + sessionId;
			requestParams += "&sessionId=" + sessionId;
		}
		try {
			if (null != loginName && !"".equals(loginName)) {
				signedParams += "&loginName=" + loginName;
				requestParams += "&loginName=" + URLEncoder.encode(loginName,"UTF-8");
			}
			if (null != email && !"".equals(email)) {
				signedParams += "&email=" + email;
				requestParams += "&email=" + URLEncoder.encode(email,"UTF-8");
			}
			String hashcode = MD5URLEncoder.getAccessToken(secret, url + signedParams);
			url = url + requestParams + "&access_token=" + hashcode;
			GetMethod get = new GetMethod(url);
			HttpClient client = new HttpClient();
			client.executeMethod(get);
			result = get.getResponseBodyAsString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
