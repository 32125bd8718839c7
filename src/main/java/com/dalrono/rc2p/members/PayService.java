/*
 * Static helpers for a remote order service, signed the same way as the password calls: the
 * endpoint from rest_service plus appid, version and non-empty arguments is hashed with the secret
 * and the token appended as access_token. Order creation makes no HTTP call itself; it writes HTML
 * built from the signed URL to the servlet response. Order search uses GET and status update uses
 * PUT, each returning the response body or null on failure.
 */
package com.dalrono.rc2p.members;

import com.dalrono.rc2p.utils.MD5URLEncoder;
import com.dalrono.rc2p.utils.SubmitUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;

public class PayService {
	private static ResourceBundle appBundle = PropertyResourceBundle
			.getBundle("app");
	private static ResourceBundle restBundle = PropertyResourceBundle
			.getBundle("rest_service");

	/**
	 * The same configuration keys as PasswordService, read into this class's own static copies
	 * during its initialization.
	 */
	private static String appid = appBundle.getString("APPID");
	private static String version = appBundle.getString("VERSION");
	private static String secret = appBundle.getString("SECRET");

	/**
	 * 创建订单
	 * @param pay_method  网络支付方式
	 * @param orderId     订单ID
	 * @param orderName   订单名称
	 * @param orderBody   订单描述（非必须）
	 * @param totalPrice  订单价格
	 * @param returnUrl   返回的URL
	 * @param response    用于输出提交表单的响应
	 */
	public static String createOrder(String pay_method,
			String orderId, String orderName, String orderBody,
			String totalPrice, String returnUrl, HttpServletResponse response) {
		String result = null;
		// Values are encoded before they are appended, and the token is computed over that encoded
		// URL, so the signed text and the URL passed to SubmitUtil match character for character.
		String url = restBundle.getString("SERVICE_PAYMENT_ORDER");
		url = url + "?appid=" + appid + "&version=" + version;
		try {
			// pay_method, orderId and totalPrice are appended without encoding; null or empty
			// arguments are skipped.
			if (null != pay_method && !"".equals(pay_method)) {
				url += "&pay_method=" + pay_method;
			}
			if (null != orderId && !"".equals(orderId)) {
				url += "&orderId=" + orderId;
			}
			if (null != orderName && !"".equals(orderName)) {
				url += "&orderName=" + URLEncoder.encode(orderName, "UTF-8");
			}
			if (null != orderBody && !"".equals(orderBody)) {
				url += "&orderBody=" + URLEncoder.encode(orderBody, "UTF-8");
			}
			if (null != totalPrice && !"".equals(totalPrice)) {
				url += "&totalPrice=" + totalPrice;
			}
			if (null != returnUrl && !"".equals(returnUrl)) {
				// returnUrl is itself a URL, so encoding keeps its ?, & and = from becoming
				// top-level parameters, for example "a?b=1&c=2" becomes "a%3Fb%3D1%26c%3D2".
				url += "&returnUrl="
						+ URLEncoder.encode(returnUrl, "UTF-8");
			}
			String hashcode = MD5URLEncoder.getAccessToken(secret, url);
			url += "&access_token=" + hashcode;
			// The signed URL, the method POST and a button label go to SubmitUtil.buildRequest,
			// and the returned HTML is printed to the response. result is never assigned, so this
			// method always returns null.
			String sHtmlText = SubmitUtil.buildRequest(url, "POST", "确定");
			response.getWriter().println(sHtmlText);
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
	 * 搜索订单
	 * @param orderStartDate   订单开始日期
	 * @param orderEndDate     订单结束日期
	 * @param tradeStartDate   交易开始日期
	 * @param tradeEndDate     交易结束日期
	 */
	public static String getOrder(String orderStartDate,
			String orderEndDate, String tradeStartDate,
			String tradeEndDate, Integer start, Integer limit) {
		String result = null;
		// The same endpoint as createOrder and updateOrderStatus; here it is queried with GET.
		// Date strings are appended without encoding.
		String url = restBundle.getString("SERVICE_PAYMENT_ORDER");
		url = url + "?appid=" + appid + "&version=" + version;
		if (null != orderStartDate && !"".equals(orderStartDate)) {
			url += "&orderStartDate=" + orderStartDate;
		}
		if (null != orderEndDate && !"".equals(orderEndDate)) {
			url += "&orderEndDate=" + orderEndDate;
		}
		if (null != tradeStartDate && !"".equals(tradeStartDate)) {
			url += "&tradeStartDate=" + tradeStartDate;
		}
		if (null != tradeEndDate && !"".equals(tradeEndDate)) {
			url += "&tradeEndDate=" + tradeEndDate;
		}
		// An Integer never equals the empty string, so only null omits start or limit; a value of
		// 0 is still sent, for example "&start=0".
		if (null != start && !"".equals(start)) {
			url += "&start=" + start;
		}
		if (null != limit && !"".equals(limit)) {
			url += "&limit=" + limit;
		}

		String hashcode = MD5URLEncoder.getAccessToken(secret, url);
		url = url + "&access_token=" + hashcode;

		GetMethod get = new GetMethod(url);
		HttpClient client = new HttpClient();
		try {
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
	 * 更新订单支付信息
	 * @param orderId   订单ID
	 */
	public static String updateOrderStatus(String orderId) {
		String result = null;
		// Sends only orderId by PUT; a null or empty orderId produces a request with just appid,
		// version and access_token.
		String url = restBundle.getString("SERVICE_PAYMENT_ORDER");
		url = url + "?appid=" + appid + "&version=" + version;
		if (null != orderId && !"".equals(orderId)) {
			url += "&orderId=" + orderId;
		}

		String hashcode = MD5URLEncoder.getAccessToken(secret, url);
		url = url + "&access_token=" + hashcode;

		PutMethod put = new PutMethod(url);
		HttpClient client = new HttpClient();
		try {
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
	 * 获取access token
	 */
	public String getAccessToken(String url) {
		// An instance method, unlike the rest of the class, so callers need a PayService object;
		// it hashes the given URL with the same secret the static methods use.
		return MD5URLEncoder.getAccessToken(secret, url);
	}

}
