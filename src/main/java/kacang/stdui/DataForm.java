/*
 * Form that picks a page handler from request parameters. When PAGE_NAME matches this form's name,
 * PAGE_MODE selects onEditPage, onNewPage or onDeletePage; any other mode does nothing.
 */
package kacang.stdui;

import kacang.ui.Event;

public abstract class DataForm extends Form
{
	public static final String PAGE_MODE = "kacang.stdui.DataForm.PAGE_MODE";
	public static final String PAGE_NAME = "kacang.stdui.DataForm.PAGE_NAME";
	public static final String EDIT_PAGE = "kacang.stdui.DataForm.EDIT_PAGE";
	public static final String NEW_PAGE = "kacang.stdui.DataForm.NEW_PAGE";
	public static final String DELETE_PAGE = "kacang.stdui.DataForm.DELETE_PAGE";

	public DataForm(String name)
	{
		super(name);
	}

	public void onRequest(Event evt)
	{
		//If the request get comes through this form, handle it.
		super.onRequest(evt);
		// A missing PAGE_NAME parameter never equals the name, so each form ignores requests aimed
		// at other forms.
		if (getName().equals(evt.getRequest().getParameter(PAGE_NAME))) {
			String pageMode = evt.getRequest().getParameter(PAGE_MODE);
			if (EDIT_PAGE.equals(pageMode)) {
				onEditPage(evt);
			} else if (NEW_PAGE.equals(pageMode)) {
				onNewPage(evt);
			} else if (DELETE_PAGE.equals(pageMode)) {
				onDeletePage(evt);
			}
		}
	}

	/**
	 * These methods are package-private, so subclasses that implement them must live in
	 * kacang.stdui.
	 */
	abstract void onNewPage(Event evt);

	abstract void onEditPage(Event evt);

	abstract void onDeletePage(Event evt);
}
