package com.galtavik.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.galtavik.beans.UserBean;
import cn.com.galtavik.login.StandInSignInServer;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.InvalidRequestFilter;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * 通过示例的 example.xml 装配，检验单点登录与授权
 */
public class ClientSecurityTest {

	static Filter shiroFilter;

	static StandInSignInServer server;

	// 请求通过过滤器后看到的用户
	Subject seen;

	@BeforeClass
	public static void load() {
		// The context is loaded once for the class, so the filter, its settings and every stored
		// session are shared by all tests.
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example.xml");
		shiroFilter = context.getBean("shiroFilter", Filter.class);
		server = context.getBean(StandInSignInServer.class);
	}

	// 像登录服务器那样登录一个用户
	static String signIn(String loginName, boolean stopped) {
		SimpleSession session = new SimpleSession();
		session.setAttribute("user", new UserBean(1L, loginName));
		if (stopped) {
			session.stop();
		}
		// create stores the session and returns the id that the filter later looks up.
		return server.create(session).toString();
	}

	MockHttpServletResponse send(String path, String sid, String sessionCookie) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/demo" + path);
		request.setContextPath("/demo");
		request.setServletPath(path);
		if (sid != null) {
			request.setParameter("sid", sid);
		}
		if (sessionCookie != null) {
			request.setCookies(new Cookie("JSESSIONID", sessionCookie));
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// seen is cleared first so that a subject from an earlier request cannot pass for this
		// one.
		seen = null;
		shiroFilter.doFilter(request, response, (req, res) -> seen = SecurityUtils.getSubject());
		return response;
	}

	void assertRedirected(MockHttpServletResponse response) {
		assertNull(seen);
		// The login URL is fixed: each guarded request, whatever its path, is expected to redirect
		// to this same address.
		assertEquals("/demo/login?successUrl=/account", response.getRedirectedUrl());
	}

	@Test
	public void signsInBySidAndStaysSignedIn() throws Exception {
		MockHttpServletResponse response = send("/account", signIn("alice", false), null);
		assertEquals("alice", seen.getPrincipal());
		assertEquals("[\"Home\",\"Reports\"]", seen.getSession().getAttribute("demo-menu"));
		// Only the session cookie set by the first response is sent, so the user must come from
		// the client's own session.
		send("/account", null, response.getCookie("JSESSIONID").getValue());
		assertEquals("alice", seen.getPrincipal());
	}

	@Test
	public void redirectsStoppedOrUnknownSid() throws Exception {
		String sid = signIn("alice", true);
		assertRedirected(send("/", sid, null));
		// A stopped session is expected to be gone from the shared store once the filter has
		// rejected it.
		assertNull(server.doReadSession(sid));
		assertRedirected(send("/", "unknown", null));
	}

	@Test
	public void guardsLoginPaths() throws Exception {
		assertRedirected(send("/admin/page", null, null));
		assertRedirected(send("/admin/page/", null, null));
		assertRedirected(send("/account", null, null));
		// 允许分号时，路径参数 ;jsessionid 不能让登录路径变成公开的
		InvalidRequestFilter invalidRequest = (InvalidRequestFilter) ((PathMatchingFilterChainResolver) ((AbstractShiroFilter) shiroFilter).getFilterChainResolver()).getFilterChainManager().getFilters().get("invalidRequest");
		// The filter is static and shared, so blocking is turned back on straight after this
		// check.
		invalidRequest.setBlockSemicolon(false);
		assertRedirected(send("/account;jsessionid=1", null, null));
		invalidRequest.setBlockSemicolon(true);
		// With blocking restored, the public root still passes, but without a principal.
		send("/", null, null);
		assertNull(seen.getPrincipal());
	}

	@Test
	public void signsInFromSharedSession() throws Exception {
		String shared = signIn("alice", false);
		send("/", null, shared);
		// The cookie names a session in the shared store: the root leaves the user signed out yet
		// fills the menu, while a login path signs the user in.
		assertNull(seen.getPrincipal());
		assertEquals("[\"Home\",\"Reports\"]", seen.getSession().getAttribute("demo-menu"));
		send("/account", null, shared);
		assertEquals("alice", seen.getPrincipal());
	}

	@Test
	public void authorizesByUserAndProject() throws Exception {
		send("/admin/report", signIn("alice", false), null);
		assertTrue(seen.isPermitted("report:view"));
		assertFalse(seen.isPermitted("report:edit"));
		// For bob, the same path is expected to end with 401 and never reach the chain.
		assertEquals(401, send("/admin/report", signIn("bob", false), null).getStatus());
		assertNull(seen);
	}

}
