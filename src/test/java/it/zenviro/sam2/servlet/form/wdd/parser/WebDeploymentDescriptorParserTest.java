/*
 * Feeds the parser a web.xml made of a chosen opening web-app tag and a fixed login-config. The
 * first test checks both page paths with and without the Java EE default namespace; the second
 * cuts the opening tag short, so the XML is malformed.
 */
package it.zenviro.sam2.servlet.form.wdd.parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class WebDeploymentDescriptorParserTest
{
	private static WebDeploymentDescriptor parse(String webApp) throws IOException
	{
		// The spaces around /in.html make the assertion on the login page also check that the
		// parser trims the text.
		String xml = webApp + "<login-config><form-login-config><form-login-page> /in.html </form-login-page>"
				+ "<form-error-page>/error.html</form-error-page></form-login-config></login-config></web-app>";
		return WebDeploymentDescriptorParser.createWebDeploymentDescriptor(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void readsTheFormPagesWithAndWithoutTheJavaEeNamespace() throws IOException
	{
		for (String webApp : new String[] { "<web-app>", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\">" }) {
			WebDeploymentDescriptor descriptor = parse(webApp);
			assertEquals("/in.html", descriptor.getFormLoginPage());
			assertEquals("/error.html", descriptor.getFormErrorPage());
		}
	}

	@Test(expected = IOException.class)
	public void malformedXmlIsAnIOException() throws IOException
	{
		// The start tag is never closed, so the parser's SAXException must come out as an
		// IOException.
		parse("<web-app");
	}
}
