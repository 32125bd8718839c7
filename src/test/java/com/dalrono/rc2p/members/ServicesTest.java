/*
 * Calls the jobs of MembersService, PasswordService and PayService end to end against a local HTTP
 * server on port 18089, which the class starts as a separate JVM before the first test and
 * destroys after the last. That server keeps all records in memory for the whole run, so each test
 * uses its own login names and order ids and mostly asserts on fragments of the XML answers. Order
 * tests go through createOrder, which renders the payment form and then posts it as a browser
 * would.
 */
package com.dalrono.rc2p.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrono.rc2p.entity.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the library, called as a caller does, against the platform's stand-in
 * (stubs/Rc2pServer.java), which these tests start and stop.
 */
public class ServicesTest {
	/**
	 * Child JVM running the server from stubs/Rc2pServer.java; startStandIn sets it and
	 * stopStandIn destroys it, so every test shares that server's memory.
	 */
	private static Process standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Launches the single source file with the JDK that runs the tests; the relative paths,
		// like the server's own read of src/main/resources/app.properties, need the project root
		// as working directory.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Rc2pServer.java")
				.redirectErrorStream(true).redirectOutput(new File("target/rc2p-stand-in.log")).start();
		// The first connection the port accepts marks the server as ready; the socket is closed at
		// once.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("localhost", 18089)) {
				return;
			} catch (IOException e) {
				// Gives up with the last connection error after 101 failed tries, about 30 seconds
				// of 300 ms pauses, or at once if the child process has already exited.
				if (i == 100 || !standIn.isAlive()) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	private static User register(String loginName) {
		MembersService.addUser(loginName, "pw", loginName + "@example.com", "13900000000");
		return MembersService.getUserByLoginName(loginName);
	}

	/** Writes an order form with createOrder and posts its hidden inputs as a browser does. */
	private static String createOrder(String orderId) throws IOException {
		StringWriter page = new StringWriter();
		// The proxy returns a writer on page for getWriter and null for any other call, so a call
		// to a method with a primitive return type would end in a NullPointerException.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(ServicesTest.class.getClassLoader(),
				new Class<?>[] {HttpServletResponse.class},
				(proxy, method, args) -> "getWriter".equals(method.getName()) ? new PrintWriter(page) : null);
		// Chinese text, an ampersand and a return URL with its own query test that the values
		// survive both the form's escaping and URL encoding.
		PayService.createOrder("alipay", orderId, "会员 Membership", "one year & a gift", "99.00", "http://localhost/done?a=1", response);
		String html = page.toString();
		assertTrue(html, html.contains("submit()"));

		Matcher action = Pattern.compile("action=\"([^\"]*)\" method=\"POST\"").matcher(html);
		assertTrue(html, action.find());
		StringBuilder body = new StringBuilder();
		Matcher input = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
		while (input.find()) {
			// Undoes SubmitUtil.escape with &amp; last, so text that was "&lt;" before escaping
			// comes back as "&lt;" and not as "<".
			String value = input.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
			// Names go as they are and values URL-encoded as a browser sends them, e.g. "a b&c"
			// becomes "a+b%26c".
			body.append(body.length() == 0 ? "" : "&").append(input.group(1)).append("=").append(URLEncoder.encode(value, "UTF-8"));
		}
		HttpURLConnection post = (HttpURLConnection) new URL(action.group(1)).openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		// With this content type the server reads the parameters from the body instead of the
		// query string.
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = post.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// A status of 400 or more, such as 401 for a bad access token, makes getInputStream throw
		// and fails the test; the \A delimiter reads the whole answer as one token.
		try (InputStream in = post.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").next();
		}
	}

	@Test
	public void registerMember() {
		User user = register("reg-member");
		assertEquals("reg-member@example.com", user.getEmail());
		assertEquals("13900000000", user.getTelephone());
		assertNotNull(user.getDate());
		// An ampersand in the email must come back unescaped in the User.
		MembersService.addUser("markup-member", "pw", "tom&jerry@example.com", "13900000000");
		assertEquals("tom&jerry@example.com", MembersService.getUserByLoginName("markup-member").getEmail());
	}

	@Test
	public void checkLoginNameEmailAndTelephone() {
		register("check-member");
		assertTrue(MembersService.validateLoginName("check-member").contains("<email>check-member@example.com</email>"));
		// A name nobody registered comes back alone in the result.
		assertEquals("<result><loginName>free-member</loginName></result>", MembersService.validateLoginName("free-member"));
		assertTrue(MembersService.validateEmail("check-member@example.com", "check-member").contains("<loginName>check-member</loginName>"));
		assertTrue(MembersService.validateTelephone("13900000000", "check-member").contains("<email>check-member@example.com</email>"));
		// With no login name, the + and & in the email must reach the server intact; the & returns
		// escaped as &amp; in the XML.
		assertEquals("<result><email>a+b&amp;c@example.com</email></result>", MembersService.validateEmail("a+b&c@example.com", null));
		assertEquals("<result><telephone>+8613900000000</telephone></result>", MembersService.validateTelephone("+8613900000000", null));
	}

	@Test
	public void readMemberBySession() {
		register("session-member");
		// Ties session id "session-1" to the member, so getUser can find it by session.
		MembersService.updateUser("session-member", "session-member@example.com", "13900000000", "session-1");
		assertTrue(MembersService.getUser("session-1").contains("<loginName>session-member</loginName>"));
	}

	@Test
	public void changeMemberDetails() {
		register("change-member");
		MembersService.updateUser("change-member", "one&two@example.com", "13900000001", "session-change");
		assertEquals("one&two@example.com", MembersService.getUserByLoginName("change-member").getEmail());
		MembersService.updateUserByAdmin("change-member", "two+three@example.com", "+8613900000002");
		assertEquals("+8613900000002", MembersService.getUserByLoginName("change-member").getTelephone());
		MembersService.updateUserByCheckcode("change-member", "three+four@example.com", "+8613900000003", "1234");
		assertEquals("three+four@example.com", MembersService.getUserByLoginName("change-member").getEmail());
	}

	@Test
	public void getCheckCode() {
		register("code-member");
		String result = MembersService.getCheckCode("code-member");
		assertFalse(result, result.contains("<error>"));
		assertTrue(result, result.contains("<loginName>code-member</loginName>"));
	}

	@Test
	public void changePassword() {
		register("password-member");
		String members = MembersService.updateUserPassword("password-member", "pw", "new-pw", "session-password");
		String passwords = PasswordService.updateUserPassword("password-member", "session-password", "newer-pw");
		// Neither answer may echo a password: "pw", "new-pw" and "newer-pw" all contain pw, so one
		// check covers all three.
		for (String result : new String[] {members, passwords}) {
			assertTrue(result, result.contains("<loginName>password-member</loginName>"));
			assertFalse(result, result.contains("pw"));
		}
	}

	@Test
	public void recoverPassword() {
		register("recover-member");
		assertTrue(MembersService.resetUserPassword("recover-member", "13900000000").contains("<email>recover-member@example.com</email>"));
		assertTrue(PasswordService.emailFindPassword(null, "recover-member", "recover-member@example.com")
				.contains("<telephone>13900000000</telephone>"));
	}

	@Test
	public void dropLoginNameMapping() {
		register("mapped-member");
		MembersService.updateUser("mapped-member", "mapped-member@example.com", "13900000000", "session-mapped");
		assertTrue(MembersService.getUser("session-mapped").contains("mapped-member"));
		// After userNameMapping with the same name and session, getUser on that session must no
		// longer show the member.
		MembersService.userNameMapping("mapped-member", "session-mapped");
		assertFalse(MembersService.getUser("session-mapped").contains("mapped-member"));
	}

	@Test
	public void deleteMember() {
		register("deleted-member");
		MembersService.deleteUser("deleted-member");
		// A deleted name still yields a User, only with a null email.
		assertNull(MembersService.getUserByLoginName("deleted-member").getEmail());
	}

	@Test
	public void sendEmail() {
		String result = MembersService.sendEmail("注册 成功", "欢迎 welcome", "mail+news@example.com");
		// Spaces, Chinese text and a plus sign must come back unchanged, in the order title,
		// content, email.
		assertTrue(result, result.contains("<title>注册 成功</title><content>欢迎 welcome</content><email>mail+news@example.com</email>"));
	}

	@Test
	public void securityQuestions() {
		// The question list needs no member; question 1 is then answered and changed through the
		// session and read back by login name.
		assertTrue(PasswordService.getAnswers().contains("<question id=\"1\">"));
		register("answers-member");
		MembersService.updateUser("answers-member", "answers-member@example.com", "13900000000", "session-answers");
		PasswordService.addAnswers("1", "2", "3", "红色", "two", "three", "session-answers");
		assertTrue(PasswordService.getUserAnswers("answers-member").contains("<answer1>红色</answer1>"));
		PasswordService.updateAnswers("1", "2", "3", "蓝色", "two", "three", "session-answers");
		assertTrue(PasswordService.getUserAnswers("answers-member").contains("<answer1>蓝色</answer1>"));
		String result = PasswordService.validateAnswers("answers-member", "session-answers", "1", "蓝色");
		assertTrue(result, result.contains("<loginName>answers-member</loginName>"));
	}

	@Test
	public void createPaymentOrder() throws IOException {
		String result = createOrder("order-create");
		// A new order starts unpaid, and its name and body come back whole, with the & escaped.
		assertTrue(result, result.contains("<status>unpaid</status>"));
		assertTrue(result, result.contains("<orderId>order-create</orderId><orderName>会员 Membership</orderName><orderBody>one year &amp; a gift</orderBody>"));
	}

	@Test
	public void searchOrders() throws IOException {
		createOrder("order-search-1");
		createOrder("order-search-2");
		String from = LocalDate.now().minusDays(1).toString();
		String to = LocalDate.now().plusDays(1).toString();
		assertTrue(PayService.getOrder(from, to, null, null, null, null).contains("<orderId>order-search-2</orderId>"));
		String first = PayService.getOrder(from, to, null, null, 0, 1);
		String second = PayService.getOrder(from, to, null, null, 1, 1);
		// Counts orders by the pieces split off at "<order>": one order gives two pieces, so 1;
		// pages starting at 0 and 1 with size 1 must differ.
		assertEquals(first, 1, first.split("<order>").length - 1);
		assertEquals(second, 1, second.split("<order>").length - 1);
		assertNotEquals(first, second);
		// Filtering on trade dates alone must match no order.
		assertEquals("<orders></orders>", PayService.getOrder(null, null, from, to, null, null));
	}

	@Test
	public void updateOrderStatus() throws IOException {
		createOrder("order-status");
		String result = PayService.updateOrderStatus("order-status");
		assertTrue(result, result.contains("<orderId>order-status</orderId>"));
		assertTrue(result, result.contains("<status>unpaid</status>"));
	}

	@Test
	public void signUrl() throws Exception {
		String url = "http://localhost:18089/rc2p/user?appid=a&version=1";
		String secret = ResourceBundle.getBundle("app").getString("SECRET");
		byte[] digest = MessageDigest.getInstance("MD5").digest((secret + url).getBytes(StandardCharsets.UTF_8));
		// BigInteger drops leading zeros, so %032x pads the digest back to 32 digits; the secret
		// comes from app.properties on the classpath.
		assertEquals(String.format("%032x", new BigInteger(1, digest)), new PayService().getAccessToken(url));
	}

	@Test
	public void valuesAreSignedBeforeTheyAreEncoded() {
		// A space, a plus sign and Chinese characters in the login name must survive storage and
		// lookup.
		MembersService.addUser("a b+c 名字", "pw", "plus@example.com", "13900000000");
		assertEquals("plus@example.com", MembersService.getUserByLoginName("a b+c 名字").getEmail());
		assertTrue(MembersService.validateLoginName("a b+c 名字").contains("<loginName>a b+c 名字</loginName><email>"));
	}

	@Test
	public void emptyArgumentsAreLeftOut() throws IOException {
		// An empty email must not be sent as an empty field, so the result holds no email element.
		assertFalse(MembersService.validateEmail("", "nobody").contains("<email>"));
		createOrder("order-undated");
		// With every filter null, the search applies no date window and still finds this order.
		assertTrue(PayService.getOrder(null, null, null, null, null, null).contains("<orderId>order-undated</orderId>"));
	}
}
