package mellevex.http;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls a static method on another device: class, method, context and arguments go by HTTP
 * (Java serialization) to that device's RMISubstitute servlet, which runs the method of that name
 * whose first parameter is an RMIContext and answers with the result or the exception.
 */
public class RMISubstitute extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/** The context a call runs in. */
	public static class RMIContext implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** the user who calls */
		public String regID;

		public RMIContext(IMSession a_session)
		{
			regID = a_session.regID;
		}
	}

	/** Runs the method on the device; an exception there comes back as IMException. */
	public static Object invokeThere(RMIContext a_ctx, String a_device, Class<?> a_class, String a_method, Object[] a_args) throws IMException, IOException, ClassNotFoundException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(DotcomConfig.getDevice(a_device).getAddress() + "RMISubstitute").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream()))
		{
			out.writeObject(a_class);
			out.writeObject(a_method);
			out.writeObject(a_ctx);
			out.writeObject(a_args);
		}
		Object ret;
		try (ObjectInputStream in = new ObjectInputStream(conn.getInputStream()))
		{
			ret = in.readObject();
		}
		if (ret instanceof IMException)
			throw (IMException) ret;
		if (ret instanceof Throwable)
			throw new IMException(ret.toString());
		return(ret);
	}

	@Override
	protected void doPost(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException
	{
		Object ret;
		try (ObjectInputStream in = new ObjectInputStream(a_request.getInputStream()))
		{
			ret = invokeHere((Class<?>) in.readObject(), (String) in.readObject(), (RMIContext) in.readObject(), (Object[]) in.readObject());
		}
		catch (InvocationTargetException exc)
		{
			ret = exc.getCause();
		}
		catch (Exception exc)
		{
			ret = exc;
		}
		a_response.setContentType("application/x-java-serialized-object");
		try (ObjectOutputStream out = new ObjectOutputStream(a_response.getOutputStream()))
		{
			out.writeObject(ret);
		}
	}

	private static Object invokeHere(Class<?> a_class, String a_method, RMIContext a_ctx, Object[] a_args) throws Exception
	{
		for (Method method : a_class.getMethods())
		{
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(a_method) && Modifier.isStatic(method.getModifiers())
				&& types.length == a_args.length + 1 && types[0] == RMIContext.class)
			{
				Object[] args = new Object[types.length];
				args[0] = a_ctx;
				System.arraycopy(a_args, 0, args, 1, a_args.length);
				return(method.invoke(null, args));
			}
		}
		throw new IMException("No method " + a_method + "(RMIContext, ...) in " + a_class.getName());
	}
}
