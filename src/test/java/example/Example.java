package example;

import cn.com.galtavik.beans.UserBean;
import cn.com.galtavik.login.StandInSignInServer;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.subject.Subject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例：客户端应用装配本库，并在 http://localhost:8080/demo 提供服务
 */
public class Example {

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example.xml");
		StandInSignInServer server = context.getBean(StandInSignInServer.class);
		// 像登录服务器那样为每个用户登录，打印其 sid
		for (int i = 0; i < args.length; i++) {
			SimpleSession session = new SimpleSession();
			// User ids follow argument order from 1; for example, "alice bob" gives alice id 1 and
			// bob id 2.
			session.setAttribute("user", new UserBean(i + 1L, args[i]));
			System.out.println(args[i] + " sid=" + server.create(session));
		}
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath("/demo");
		// The filter is mapped on every path so each request passes it before reaching the
		// servlet, which then reads the subject that the filter bound.
		handler.addFilter(new FilterHolder(context.getBean("shiroFilter", Filter.class)), "/*", null);
		handler.addServlet(new ServletHolder(new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				Subject subject = SecurityUtils.getSubject();
				resp.getWriter().println(req.getRequestURI() + " user=" + subject.getPrincipal() + " menu=" + subject.getSession().getAttribute("demo-menu")
						+ " report:view=" + subject.isPermitted("report:view"));
			}
		}), "/*");
		Server jetty = new Server(8080);
		jetty.setHandler(handler);
		jetty.start();
		// join blocks main until the server stops.
		jetty.join();
	}

}
