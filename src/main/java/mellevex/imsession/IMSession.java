package mellevex.imsession;

import mellevex.http.IMRequest;

import javax.servlet.http.HttpServletRequest;

/** The session of one request of a page. */
public class IMSession
{
	public HttpServletRequest request;
	public IMRequest imRequest;
	/** the signed-in user as the container reports it */
	public String regID;

	public IMSession(HttpServletRequest a_request)
	{
		request = a_request;
		imRequest = new IMRequest(a_request);
		regID = a_request.getRemoteUser();
	}
}
