package it.zenviro.sam2.servlet.smeup.example;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * Runs the example web app of src/test/webapp in an embedded Tomcat 9 on port 8080, with the login
 * module registered by src/test/tomcat/conf/jaspic-providers.xml. Tomcat's base and work folders go
 * under target/tomcat.
 */
public class ExampleServer
{
	public static final String CONTEXT_PATH = "/example";

	/**
	 * Starts Tomcat with the example web app under the given base folder; port 0 takes a free port.
	 */
	public static Tomcat start(File base, int port) throws LifecycleException
	{
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getAbsolutePath());
		tomcat.setPort(port);
		tomcat.getConnector();
		Context context = tomcat.addWebapp(CONTEXT_PATH, new File("src/test/webapp").getAbsolutePath());
		// The example is plain HTML and Jasper is not on the class path: the default JSP servlet goes.
		context.addLifecycleListener(event -> {
			if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType()))
				context.removeChild(context.findChild("jsp"));
		});
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception
	{
		File conf = new File("target/tomcat/conf");
		conf.mkdirs();
		Files.copy(new File("src/test/tomcat/conf/jaspic-providers.xml").toPath(), new File(conf, "jaspic-providers.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		start(conf.getParentFile(), 8080).getServer().await();
	}
}
