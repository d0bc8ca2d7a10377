/*
 * Wraps one servlet request and hands out its parameters by name.
 */
package mellevex.http;

import javax.servlet.http.HttpServletRequest;

public class IMRequest
{
	private HttpServletRequest m_request;

	public IMRequest(HttpServletRequest a_request)
	{
		m_request = a_request;
	}

	/**
	 * Gives the first value of a repeated parameter and null when the parameter is absent; getVals
	 * gives all values, or null.
	 */
	public String getVal(String a_name)
	{
		return m_request.getParameter(a_name);
	}

	public String[] getVals(String a_name)
	{
		return m_request.getParameterValues(a_name);
	}
}
