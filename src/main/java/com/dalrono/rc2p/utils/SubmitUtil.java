/*
 * Turns a URL with a query string into an HTML form that submits itself as soon as a browser loads
 * it, sending each query parameter back as a hidden field to the URL's path.
 */
package com.dalrono.rc2p.utils;

public class SubmitUtil {

	/**
	 * 生成自动提交的表单：url的每个参数作为一个隐藏域
	 * @param url         带参数的请求地址
	 * @param method      提交方式（POST、GET）
	 * @param buttonName  提交按钮的名称
	 */
	public static String buildRequest(String url, String method, String buttonName) {
		int q = url.indexOf('?');
		String action = q < 0 ? url : url.substring(0, q);
		StringBuilder html = new StringBuilder();
		html.append("<form id=\"rc2psubmit\" name=\"rc2psubmit\" action=\"").append(escape(action))
				.append("\" method=\"").append(escape(method)).append("\">");
		if (q >= 0) {
			// Parameters are split on & and then at the first =; a part without = gets an empty
			// value, and nothing is URL-decoded, e.g. "a=1&b" gives a="1" and b="".
			for (String param : url.substring(q + 1).split("&")) {
				int eq = param.indexOf('=');
				String name = eq < 0 ? param : param.substring(0, eq);
				String value = eq < 0 ? "" : param.substring(eq + 1);
				html.append("<input type=\"hidden\" name=\"").append(escape(name))
						.append("\" value=\"").append(escape(value)).append("\"/>");
			}
		}
		html.append("<input type=\"submit\" value=\"").append(escape(buttonName)).append("\"/></form>");
		html.append("<script>document.forms['rc2psubmit'].submit();</script>");
		return html.toString();
	}

	/**
	 * 转义XML/HTML的特殊字符
	 */
	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
