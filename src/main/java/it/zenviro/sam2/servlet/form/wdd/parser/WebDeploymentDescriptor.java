package it.zenviro.sam2.servlet.form.wdd.parser;

/**
 * The form login settings of a web application's WEB-INF/web.xml.
 */
public class WebDeploymentDescriptor
{
	private final String formLoginPage;
	private final String formErrorPage;

	public WebDeploymentDescriptor(String formLoginPage, String formErrorPage)
	{
		this.formLoginPage = formLoginPage;
		this.formErrorPage = formErrorPage;
	}

	/**
	 * The context-relative path of the login page, from form-login-config/form-login-page.
	 */
	public String getFormLoginPage() {
		return this.formLoginPage;
	}

	/**
	 * The context-relative path of the error page, from form-login-config/form-error-page.
	 */
	public String getFormErrorPage() {
		return this.formErrorPage;
	}
}
