/*
 * Builds a servlet request from a map of form fields, each held as an array of values, and wraps
 * it in an IMSession. The request is a dynamic proxy that answers only the parameter lookups and
 * the remote user; any other method returns null.
 */
package mellevex;

import mellevex.imsession.IMSession;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** A request that carries form fields, for making an IMSession as a page does. */
public class TestRequest
{
	private final Map<String, String[]> m_params = new HashMap<String, String[]>();

	public TestRequest set(String a_name, String... a_values)
	{
		m_params.put(a_name, a_values);
		return this;
	}

	public HttpServletRequest request()
	{
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
				switch (method.getName())
				{
					case "getParameter":
						String[] values = m_params.get(args[0]);
						// getParameter gives the first value: after set("a", "x", "y") it returns
						// "x".
						return values == null ? null : values[0];
					case "getParameterValues": return m_params.get(args[0]);
					case "getParameterMap": return m_params;
					// Every request reports the remote user "admin".
					case "getRemoteUser": return "admin";
					default: return null;
				}
			});
	}

	public IMSession session()
	{
		return new IMSession(request());
	}
}
