/*
 * Stand-in for the phone's GPU: a GL10 that hands out texture names, keeps count of what it is
 * asked to draw, and draws nothing.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Answers GL10 calls through a proxy, numbering textures from 1 and counting textures and draws,
 * but unlike a real GL it renders nothing.
 */
public class GLStandIn implements InvocationHandler {
	private int fNextTexture = 1;
	public int textures;
	public int drawCalls;

	public static GLStandIn handler(GL10 gl) {
		return (GLStandIn) Proxy.getInvocationHandler(gl);
	}

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				new GLStandIn());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "glGenTextures": {
			int n = (Integer) args[0];
			int[] names = (int[]) args[1];
			int offset = (Integer) args[2];
			for (int i = 0; i < n; i++) {
				names[offset + i] = fNextTexture++;
			}
			textures += n;
			return null;
		}
		case "glDeleteTextures":
			textures -= (Integer) args[0];
			return null;
		case "glDrawArrays":
			drawCalls++;
			return null;
		case "toString":
			return "GLStandIn";
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		}
		Class<?> type = method.getReturnType();
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		return null;
	}
}
