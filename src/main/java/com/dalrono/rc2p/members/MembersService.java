/*
 * Wraps a remote user-management REST service in static helper calls that register, update, look
 * up and validate users, reset passwords, request check codes, send email and run admin
 * operations. Each method builds a query URL from an endpoint key in the rest_service bundle plus
 * the appid and version from the app bundle. It signs that URL with MD5URLEncoder.getAccessToken
 * and the SECRET value, then appends the result as access_token. Finally it sends one request with
 * a fresh HttpClient and returns the raw response body, which getUserByLoginName alone parses into
 * a User. The only shared state is the configuration read once when the class is loaded; no call
 * depends on another having run first.
 */
package com.dalrono.rc2p.members;

import com.dalrono.rc2p.entity.User;
import com.dalrono.rc2p.utils.MD5URLEncoder;
import com.dalrono.rc2p.utils.SubmitUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MembersService {
	/**
	 * Both bundles are loaded during class initialisation, so a missing app or rest_service
	 * properties file, or any missing key read below, makes the first use of the class fail with
	 * an initialisation error rather than a per-call exception.
	 */
	private static ResourceBundle appBundle = PropertyResourceBundle.getBundle("app");
	private static ResourceBundle restBundle = PropertyResourceBundle.getBundle("rest_service");
	/**
	 * These three values are read once and reused by every request; every URL starts with appid
	 * then version in this order.
	 */
	private static String appid = appBundle.getString("APPID");
	private static String version = appBundle.getString("VERSION");
	private static String secret = appBundle.getString("SECRET");
	
	/**
	 * Registers a user by POSTing an XML body to the SERVICE_USER endpoint and returns the
	 * response body, or null if encoding or the HTTP exchange throws. loginName and password must
	 * be non-null, because URLEncoder.encode throws NullPointerException on null.
	 */
	public static String addUser(String loginName, String password, String email, String telephone) {
		String result = null;
		String url = restBundle.getString("SERVICE_USER") + "?appid=" + appid + "&" + "version=" + version;
		// The token is computed over the bare endpoint URL before any query parameter is added;
		// the user fields travel only in the body, so they are not part of the signed string.
		String accessToken = MD5URLEncoder.getAccessToken(secret, url);
		
		try {
			// loginName and password are URL-encoded as UTF-8 inside the XML, so a space arrives
			// as +. An empty or null email or telephone yields an empty element rather than an
			// omitted one.
			String data = "<user>" + 
							"<loginName>" + URLEncoder.encode(loginName,"UTF-8") + "</loginName>" +
							"<password>" + URLEncoder.encode(password,"UTF-8") + "</password>" +
							"<email>" + ((null != email && !"".equals(email))?SubmitUtil.escape(email):"") + "</email>" +
							"<telephone>" + ((null != telephone && !"".equals(telephone))?SubmitUtil.escape(telephone):"") + "</telephone>" +
						  "</user>";
			
			// access_token must be appended after the token is computed, since it cannot be part
			// of the string it signs.
			url += "&access_token=" + accessToken;
			PostMethod post = new PostMethod(url);
			StringRequestEntity requestEntity = new StringRequestEntity(data, "application/xml", "UTF-8");  
			post.setRequestEntity(requestEntity);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(post);
			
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
	 * Sends a GET to SERVICE_USER_EMAIL with whichever of email and loginName are non-empty and
	 * returns the raw response body, or null on failure.
	 */
	public static String validateEmail(String email, String loginName) {
		String result = null;
		String url = restBundle.getString("SERVICE_USER_EMAIL") + "?appid=" + appid + "&" + "version=" + version;
		
		// tmpUrl mirrors url but receives raw values while url receives URL-encoded ones; for
		// loginName "a b", tmpUrl ends in loginName=a b and url in loginName=a+b, and the token is
		// computed over the raw form.
		String tmpUrl = url;
		try {
			// Parameters are added only when non-empty, so with both arguments empty the signed
			// URL is just the endpoint, appid and version.
			if (null != email && !"".equals(email)) {
				tmpUrl += "&email=" + email;
				url += "&email=" + URLEncoder.encode(email,"UTF-8");
			}
			
			if (null != loginName && !"".equals(loginName)) {
				tmpUrl += "&loginName=" + loginName;
				url += "&loginName=" + URLEncoder.encode(loginName,"UTF-8");
			}
			
			// The token is built from tmpUrl, not url, so any new parameter must be added to both
			// strings in the same order to keep the sent values and the signed values aligned.
			String accessToken = MD5URLEncoder.getAccessToken(secret, tmpUrl);
			url += "&access_token=" + accessToken;
			GetMethod get = new GetMethod(url);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(get);
			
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
	 * Updates a user's email and telephone with a PUT of an XML body to SERVICE_USER, passing
	 * sessionId in the query string; loginName must be non-null for URLEncoder.encode.
	 */
	public static String updateUser(String loginName, String email, String telephone, String sessionId) {
		String result = null;
		// An empty or null sessionId still adds sessionId= with an empty value, so that key is
		// always present in the signed URL; the value is not URL-encoded.
		String url = restBundle.getString("SERVICE_USER") + "?appid=" + appid + "&" + "version=" + version + "&sessionId=" + ((null != sessionId && !"".equals(sessionId))?sessionId:"");
		String accessToken = MD5URLEncoder.getAccessToken(secret, url);
		
		try {
			String data = "<user>" + 
							"<loginName>" + URLEncoder.encode(loginName,"UTF-8") + "</loginName>" +
							"<email>" + ((null != email && !"".equals(email))?SubmitUtil.escape(email):"") + "</email>" +
							"<telephone>" + ((null != telephone && !"".equals(telephone))?SubmitUtil.escape(telephone):"") + "</telephone>" +
						  "</user>";
			
			url += "&access_token=" + accessToken;
			PutMethod put = new PutMethod(url);
			StringRequestEntity requestEntity = new StringRequestEntity(data, "application/xml", "UTF-8");  
			put.setRequestEntity(requestEntity);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(put);
			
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
	 * Changes a password with a PUT to SERVICE_USER whose XML body carries the login name and the
	 * old and new passwords; all three must be non-null.
	 */
	public static String updateUserPassword(String loginName, String password, String newpassword, String sessionId) {
		String result = null;
		// sessionId is concatenated unchecked, so a null argument becomes the text null in both
		// the signed and the sent URL.
		String url = restBundle.getString("SERVICE_USER") + "?appid=" + appid + "&" + "version=" + version + "&sessionId=" + sessionId;
		String accessToken = MD5URLEncoder.getAccessToken(secret, url);
		
		try {
			String data = "<user>" + 
							"<loginName>" + URLEncoder.encode(loginName,"UTF-8") + "</loginName>" +
							"<password>" + URLEncoder.encode(password,"UTF-8") + "</password>" +
							"<newpassword>" + URLEncoder.encode(newpassword,"UTF-8") + "</newpassword>" +
						  "</user>";
			
			url += "&access_token=" + accessToken;
			PutMethod put = new PutMethod(url);
			StringRequestEntity requestEntity = new StringRequestEntity(data, "application/xml", "UTF-8");  
			put.setRequestEntity(requestEntity);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(put);
			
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
	 * Fetches the current user with a GET to SERVICE_USER and returns the response body unparsed;
	 * unlike the other methods, the request object is created outside the try block.
	 */
	public static String getUser(String sessionId) {
		String result = null;
		
		String url = restBundle.getString("SERVICE_USER") + "?appid=" + appid + "&" + "version=" + version;
		
		// sessionId is added unencoded, so the signed URL and the sent URL are the same string
		// here.
		if (null != sessionId && !"".equals(sessionId)) {
			url += "&sessionId=" + sessionId;
		}
		
		String accessToken = MD5URLEncoder.getAccessToken(secret, url);
		
		url += "&access_token=" + accessToken;
		GetMethod get = new GetMethod(url);
		
		try {
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(get);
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
	 * GETs SERVICE_USER_LOGINNAME with an optional loginName, signing the raw value and sending
	 * the encoded one, and returns the body or null.
	 */
	public static String validateLoginName(String loginName) {
		String result = null;
		String url = restBundle.getString("SERVICE_USER_LOGINNAME") + "?appid=" + appid + "&" + "version=" + version;
		
		String tmpUrl = url;
		
		try {
			if (null != loginName && !"".equals(loginName)) {
				tmpUrl += "&loginName=" + loginName;
				url += "&loginName=" + URLEncoder.encode(loginName,"UTF-8");
			}
			
			String accessToken = MD5URLEncoder.getAccessToken(secret, tmpUrl);
			url += "&access_token=" + accessToken;
			GetMethod get = new GetMethod(url);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(get);
			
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
	 * GETs SERVICE_USER_TELEPHONE with telephone before loginName, each only if non-empty, and
	 * returns the body or null.
	 */
	public static String validateTelephone(String telephone, String loginName) {
		String result = null;
		String url = restBundle.getString("SERVICE_USER_TELEPHONE") + "?appid=" + appid + "&" + "version=" + version;
		
		String tmpUrl = url;
		
		try {
			if (null != telephone && !"".equals(telephone)) {
				tmpUrl += "&telephone=" + telephone;
				url += "&telephone=" + URLEncoder.encode(telephone,"UTF-8");
			}
			if (null != loginName && !"".equals(loginName)) {
				tmpUrl += "&loginName=" + loginName;
				url += "&loginName=" + URLEncoder.encode(loginName,"UTF-8");
			}
			
			String accessToken = MD5URLEncoder.getAccessToken(secret, tmpUrl);
			url += "&access_token=" + accessToken;
			GetMethod get = new GetMethod(url);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(get);
			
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
	 * Requests a password reset with a GET to SERVICE_USER_PASSWORD; note the parameter order here
	 * is loginName then telephone, the reverse of validateTelephone.
	 */
	public static String resetUserPassword(String loginName, String telephone) {
		String result = null;
		String url = restBundle.getString("SERVICE_USER_PASSWORD") + "?appid=" + appid + "&" + "version=" + version;
		
		String tmpUrl = url;
		
		try {
			if (null != loginName && !"".equals(loginName)) {
				tmpUrl += "&loginName=" + loginName;
				url += "&loginName=" + URLEncoder.encode(loginName,"UTF-8");
			}
			if (null != telephone && !"".equals(telephone)) {
				tmpUrl += "&telephone=" + telephone;
				url += "&telephone=" + URLEncoder.encode(telephone,"UTF-8");
			}
			
			String accessToken = MD5URLEncoder.getAccessToken(secret, tmpUrl);
			url += "&access_token=" + accessToken;
			GetMethod get = new GetMethod(url);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(get);
			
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
	 * Issues a DELETE to SERVICE_USER_USERNAMEMAPPING with optional loginName and sessionId and
	 * returns the response body or null.
	 */
	public static String userNameMapping(String loginName, String sessionId) {
		String result = null;
		String url = restBundle.getString("SERVICE_USER_USERNAMEMAPPING") + "?appid=" + appid + "&" + "version=" + version;
		
		String tmpUrl = url;
		
		try {
			if (null != loginName && !"".equals(loginName)) {
				tmpUrl += "&loginName=" + loginName;
				url += "&loginName=" + URLEncoder.encode(loginName,"UTF-8");
			}
			if (null != sessionId && !"".equals(sessionId)) {
				tmpUrl += "&sessionId=" + sessionId;
				// sessionId is left unencoded in both strings, so only loginName can differ
				// between the signed and the sent URL.
				url += "&sessionId=" + sessionId;
			}
			
			String accessToken = MD5URLEncoder.getAccessToken(secret, tmpUrl);
			url += "&access_token=" + accessToken;
			DeleteMethod delete = new DeleteMethod(url);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(delete);
			
			result = delete.getResponseBodyAsString();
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
	 * POSTs to SERVICE_USER_CHECKCODE with no request body; all four values, when non-empty, go in
	 * the query string in the order loginName, email, telephone, checkcode.
	 */
	public static String updateUserByCheckcode(String loginName, String email, String telephone, String checkcode) {
		String result = null;
		String url = restBundle.getString("SERVICE_USER_CHECKCODE") + "?appid=" + appid + "&" + "version=" + version;
		
		String tmpUrl = url;
		try {
			if (null != loginName && !"".equals(loginName)) {
				tmpUrl += "&loginName=" + loginName;
				url += "&loginName=" + URLEncoder.encode(loginName,"UTF-8");
			}
			if (null != email && !"".equals(email)) {
				tmpUrl += "&email=" + email;
				url += "&email=" + URLEncoder.encode(email,"UTF-8");
			}
			if (null != telephone && !"".equals(telephone)) {
				tmpUrl += "&telephone=" + telephone;
				url += "&telephone=" + URLEncoder.encode(telephone,"UTF-8");
			}
			if (null != checkcode && !"".equals(checkcode)) {
				tmpUrl += "&checkcode=" + checkcode;
				url += "&checkcode=" + URLEncoder.encode(checkcode,"UTF-8");
			}
			
			String accessToken = MD5URLEncoder.getAccessToken(secret, tmpUrl);
			url += "&access_token=" + accessToken;
			PostMethod post = new PostMethod(url);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(post);
			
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
	 * Uses the same SERVICE_USER_CHECKCODE endpoint as updateUserByCheckcode but with GET and only
	 * loginName, and returns the body or null.
	 */
	public static String getCheckCode(String loginName) {
		String result = null;
		String url = restBundle.getString("SERVICE_USER_CHECKCODE") + "?appid=" + appid + "&" + "version=" + version;
		
		String tmpUrl = url;
		try {
			if (null != loginName && !"".equals(loginName)) {
				tmpUrl += "&loginName=" + loginName;
				url += "&loginName=" + URLEncoder.encode(loginName,"UTF-8");
			}
			String accessToken = MD5URLEncoder.getAccessToken(secret, tmpUrl);
			url += "&access_token=" + accessToken;
			GetMethod get = new GetMethod(url);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(get);
			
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
	 * POSTs to SERVICE_SEND_EMAIL with title, content and email in the query string and no body.
	 */
	public static String sendEmail(String title, String content, String toEmail) {
		String result = null;
		String url = restBundle.getString("SERVICE_SEND_EMAIL") + "?appid=" + appid + "&" + "version=" + version;
		
		String tmpUrl = url;
		try {
			// The three parameters are all-or-nothing: if any of title, content or toEmail is null
			// or empty, none is added and the request carries only appid, version and
			// access_token.
			if (null != title && !"".equals(title) && null != content && !"".equals(content) && null != toEmail && !"".equals(toEmail)) {
				tmpUrl += "&title=" + title + "&content=" + content + "&email=" + toEmail;
				url += "&title=" + URLEncoder.encode(title,"UTF-8") + "&content=" + URLEncoder.encode(content,"UTF-8") + "&email=" + URLEncoder.encode(toEmail,"UTF-8");
			}
			
			String accessToken = MD5URLEncoder.getAccessToken(secret, tmpUrl);
			url += "&access_token=" + accessToken;
			PostMethod post = new PostMethod(url);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(post);
			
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
	 * Looks a user up through SERVICE_ADMIN_USER and maps the XML reply into a User. On any caught
	 * failure it still returns the User created at the start, with fields left at whatever the
	 * User constructor sets.
	 */
	public static User getUserByLoginName(String loginName) {
		User u = new User();
		String url = restBundle.getString("SERVICE_ADMIN_USER") + "?appid=" + appid + "&" + "version=" + version;
		
		String tmpUrl = url;
		try {
			if (null != loginName && !"".equals(loginName)) {
				tmpUrl += "&loginName=" + loginName;
				url += "&loginName=" + URLEncoder.encode(loginName,"UTF-8");
			}
			String accessToken = MD5URLEncoder.getAccessToken(secret, tmpUrl);
			url += "&access_token=" + accessToken;
			GetMethod get = new GetMethod(url);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(get);
			
			String resultXml = get.getResponseBodyAsString();
			
			SAXReader reader = new SAXReader();
			// The body is parsed with dom4j; a reply that is not well-formed XML raises
			// DocumentException, which is caught like the HTTP errors.
			Document doc = reader.read(new StringReader(resultXml));
			Element root = doc.getRootElement();
			// elementText returns null for an absent child, so a root missing loginName, email,
			// telephone or date leaves that field null.
			u.setLoginName(root.elementText("loginName"));
			u.setEmail(root.elementText("email"));
			u.setTelephone(root.elementText("telephone"));
			u.setDate(root.elementText("date"));
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		
		return u;
	}
	
	/**
	 * Sends a DELETE to SERVICE_ADMIN_USER with an optional loginName and returns the body or
	 * null; it shares that endpoint key with getUserByLoginName and updateUserByAdmin, which
	 * differ only by HTTP method.
	 */
	public static String deleteUser(String loginName) {
		String result = null;
		String url = restBundle.getString("SERVICE_ADMIN_USER") + "?appid=" + appid + "&" + "version=" + version;
		
		String tmpUrl = url;
		try {
			if (null != loginName && !"".equals(loginName)) {
				tmpUrl += "&loginName=" + loginName;
				url += "&loginName=" + URLEncoder.encode(loginName,"UTF-8");
			}
			String accessToken = MD5URLEncoder.getAccessToken(secret, tmpUrl);
			url += "&access_token=" + accessToken;
			DeleteMethod del = new DeleteMethod(url);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(del);
			
			result = del.getResponseBodyAsString();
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
	 * Admin update through a PUT to SERVICE_ADMIN_USER; unlike updateUser, email and telephone are
	 * sent as URL-encoded query parameters, each only if non-empty.
	 */
	public static String updateUserByAdmin(String loginName, String email, String telephone) {
		String result = null;
		String url = restBundle.getString("SERVICE_ADMIN_USER") + "?appid=" + appid + "&" + "version=" + version;
		
		String tmpUrl = url;
		try {
			if (null != loginName && !"".equals(loginName)) {
				tmpUrl += "&loginName=" + loginName;
				url += "&loginName=" + URLEncoder.encode(loginName,"UTF-8");
			}
			if (null != email && !"".equals(email)) {
				tmpUrl += "&email=" + email;
				url += "&email=" + URLEncoder.encode(email,"UTF-8");
			}
			if (null != telephone && !"".equals(telephone)) {
				tmpUrl += "&telephone=" + telephone;
				url += "&telephone=" + URLEncoder.encode(telephone,"UTF-8");
			}
			
			String accessToken = MD5URLEncoder.getAccessToken(secret, tmpUrl);
			url += "&access_token=" + accessToken;
			// No request entity is set, so all data reaches the service through the query string
			// built above.
			PutMethod put = new PutMethod(url);
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(put);
			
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
}
