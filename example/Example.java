import com.dalrono.rc2p.entity.User;
import com.dalrono.rc2p.members.MembersService;
import com.dalrono.rc2p.members.PayService;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletResponse;

// Registers two members, checks login names, reads a member back and writes an order form,
// against the platform of rest_service.properties (the stand-in of stubs/ on this machine).
public class Example {
	public static void main(String[] args) {
		MembersService.addUser("alice", "secret1", "alice@example.com", "13800000001");
		MembersService.addUser("bob", "secret2", "bob@example.com", "13800000002");
		System.out.println("taken: " + MembersService.validateLoginName("alice"));
		System.out.println("free:  " + MembersService.validateLoginName("carol"));

		User alice = MembersService.getUserByLoginName("alice");
		System.out.println(alice.getLoginName() + " " + alice.getEmail() + " " + alice.getTelephone() + " " + alice.getDate());

		// The caller's servlet response: here its writer prints to standard output.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(Example.class.getClassLoader(),
				new Class<?>[] {HttpServletResponse.class},
				(proxy, method, arguments) -> "getWriter".equals(method.getName()) ? new PrintWriter(System.out, true) : null);
		PayService.createOrder("alipay", "order-1", "Membership", "One year", "99.00", "http://localhost/done", response);
	}
}
